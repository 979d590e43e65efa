/*
 * Runs the full-screen call screen for a call whose state is held by the WRTCManager singleton.
 * onCreate reads the current State, subscribes this activity to the manager's callbacks, and sets
 * up the fragment, the video layout, the ringtone and the vibration from the state's status and
 * chattingType. Later manager callbacks swap fragments through switchFragment and move the two
 * PercentFrameLayouts, and TimeCountHandler runs call timeouts and the auto-hiding of video
 * controls with delayed messages. A fragment change asked for while paused only sets
 * pendingUiRefresh, and onPostResume rebuilds the fragment from the current status. Permission
 * results either continue the call through a manager request or end it.
 */
package com.dortefen.android.wrtckit;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dortefen.android.wrtckit.api.UserInfoRequestProvider;
import com.dortefen.android.wrtckit.controller.FloatingViewController;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.delegate.FinishDelegate;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.AudioUtil;
import com.dortefen.android.wrtckit.util.ShowDialogUtil;
import com.dortefen.android.wrtckit.util.ToastUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;
import com.dortefen.android.wrtckit.util.WRTCNetworkUtil;
import com.dortefen.android.wrtckit.util.WRTCPermissionUtil;
import com.dortefen.android.wrtckit.view.AudioConnectedFragment;
import com.dortefen.android.wrtckit.view.AudioInviteFragment;
import com.dortefen.android.wrtckit.view.BaseFragment;
import com.dortefen.android.wrtckit.view.IPCallFragment;
import com.dortefen.android.wrtckit.view.PercentFrameLayout;
import com.dortefen.android.wrtckit.view.VideoConnectedFragment;
import com.dortefen.android.wrtckit.view.VideoInviteFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.wrtc.RendererCommon;
import org.wrtc.SurfaceViewRenderer;

/**
 * Serves as the manager's state subscriber and as the user-info callback; the user-info request is
 * sent in onCreate and its answer arrives in onGetUserInfo.
 */
public class WRTCRoomActivity extends Activity implements WRTCManager.StateSubscriber,
        UserInfoRequestProvider.GetUserInfoCb {

    private static final String TAG = WRTCRoomActivity.class.getSimpleName();

    /**
     * Selectors passed to switchFragment, not State values. The two invite fragments use the
     * literals 1 and 2, so these constants must stay different from those.
     */
    public static final int STATE_AUDIO_CONNECTED = 3;
    public static final int STATE_VIDEO_CONNECTED = 4;
    public static final int STATE_IP_CALL = 5;

    /**
     * Created with the activity, so the handler uses the looper of the thread that builds the
     * activity. It holds only a weak reference, so delayed messages left in the queue do not keep
     * a destroyed activity reachable.
     */
    private TimeCountHandler timeCountHandler = new TimeCountHandler(this);
    /**
     * Reference to the manager's state, taken once in onCreate. chattingType, isInitiator and
     * callCommand are read from here, while several callbacks call getCurrentState again to get a
     * fresh status.
     */
    private State state;

    /**
     * Neither bitmap is set in this class; onDestroy clears both so the activity no longer refers
     * to them.
     */
    public Bitmap localBitmap;
    public Bitmap remoteBitmap;

    /**
     * The fragment now in R.id.fragment_container. switchFragment removes it in the same
     * transaction that adds the next one, and the time, audio-mode and name callbacks forward
     * their updates to it.
     */
    private BaseFragment currentFragment;

    private SurfaceViewRenderer localVideoView;
    private SurfaceViewRenderer remoteVideoView;
    private PercentFrameLayout localVideoLayout;
    private PercentFrameLayout remoteVideoLayout;
    /**
     * These four stay null when the SDK is below Lollipop or the device has no proximity wake lock
     * level, so each use outside initSensor checks sensorManager or wakeLock for null first.
     */
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private android.hardware.Sensor proximitySensor;
    private SensorEventListener proximityListener;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;

    /**
     * Set in onPause and cleared in onResume. While it is true, switchFragment defers fragment
     * changes and the auto-hide message does nothing.
     */
    private boolean paused;
    /**
     * Set only by onSwitchUI just before finish, so the onPause that follows leaves the manager
     * running for the floating window.
     */
    private boolean switchedToFloating;
    /**
     * Marks a fragment change that was skipped; onPostResume replays it from the current status
     * and then clears the flag.
     */
    private boolean pendingUiRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the floating window is showing, switchUI is called before the state is read, so
        // this activity takes over the call UI.
        if (WRTCManager.getInstance().isFloatingViewOn()) {
            WRTCManager.getInstance().switchUI();
        }
        state = WRTCManager.getInstance().getCurrentState();
        // Without a current call there is nothing to show. The activity finishes before it
        // subscribes or inflates a layout, so onDestroy has to cope with view fields that are
        // null.
        if (state == null) {
            finish();
            return;
        }
        WRTCManager.getInstance().setWRTCStateSubscriber(this);
        // These flags let the call screen appear over the lock screen, turn the display on and
        // keep it on for the whole call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wrtc_main);
        // initViews calls findViewById and reads state, so it must come after setContentView and
        // after the null check above.
        initViews();
        String fromId;
        int fromSource;
        String toId;
        int toSource;
        String shopId;
        int shopSource;
        // The "from" pair always names the local user and the "to" pair the other side. For an
        // initiator that is the command's sender and recipient; for a callee the two pairs are
        // swapped. The shop fields are the same either way.
        if (state.isInitiator) {
            fromId = state.callCommand.senderId;
            fromSource = state.callCommand.senderSource;
            toId = state.callCommand.toId;
            toSource = state.callCommand.toSource;
            shopId = state.callCommand.shopId;
            shopSource = state.callCommand.shopSource;
        } else {
            fromId = state.callCommand.toId;
            fromSource = state.callCommand.toSource;
            toId = state.callCommand.senderId;
            toSource = state.callCommand.senderSource;
            shopId = state.callCommand.shopId;
            shopSource = state.callCommand.shopSource;
        }
        // Passes this as the callback. The other party's name comes back through onGetUserInfo.
        WRTCManager.getInstance().getUserInfoAsync(fromId, fromSource, toId, toSource, shopId, shopSource, this);
    }

    /**
     * Stops the vibration and the ringtone, releases both renderers and unregisters from the
     * manager. It then drops every pending TimeCountHandler message so no timeout or auto-hide
     * runs after destruction.
     */
    @Override
    protected void onDestroy() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
        }
        if (localVideoView != null) {
            localVideoView.release();
            localVideoView = null;
        }
        if (remoteVideoView != null) {
            remoteVideoView.release();
            remoteVideoView = null;
        }
        localBitmap = null;
        remoteBitmap = null;
        WRTCManager.getInstance().release(this);

        timeCountHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The body is empty and does not call super, so the back key never finishes the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Builds a proximity wake lock and a sensor listener, used only on Lollipop or later and only
     * when the device supports PROXIMITY_SCREEN_OFF_WAKE_LOCK. The listener is registered later by
     * registerSensorListener and unregistered in onPause.
     */
    private void initSensor() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getPackageName() + "::wakeLock");
            // With reference counting off, one release undoes any number of acquires, so repeated
            // "near" readings cannot leave the lock held.
            wakeLock.setReferenceCounted(false);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
            proximityListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Reads a fresh state on each event, so the lock follows status and
                    // chattingType changes made after this listener was registered.
                    State state = WRTCManager.getInstance().getCurrentState();
                    // A reading at or above the sensor's maximum range counts as nothing near, and
                    // the held lock is released. Any smaller reading counts as near and acquires
                    // the lock. Both branches act only at status 9 and never for chattingType 2,
                    // the type that uses the video views.
                    if (event.values[0] >= proximitySensor.getMaximumRange()) {
                        if (state != null && state.chattingType != 2 && wakeLock.isHeld() && state.status == 9) {
                            wakeLock.release();
                        }
                    } else {
                        if (state != null && state.chattingType != 2 && !wakeLock.isHeld() && state.status == 9) {
                            wakeLock.acquire();
                        }
                    }
                }

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

                }
            };
        } else {
            wakeLock = null;
            sensorManager = null;
            proximitySensor = null;
            proximityListener = null;
        }
    }

    private void registerSensorListener() {
        // Proximity handling covers chattingType 1 only once status is 9, and chattingType 3 at
        // any status. Video calls never register the listener.
        if (state.chattingType == 1 && state.status == 9) {
            if (sensorManager != null) {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else if (state.chattingType == 3) {
            if (sensorManager != null) {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    /**
     * Puts the remote view full screen and the local view either in a 25 x 25 corner window at 72,
     * 3 (status 9) or full screen (before connection). If a ratio is known, the remote view is
     * centred and scaled by it. For example, a ratio of {0.8, 1.0} gives a remote box at 10, 0
     * with size 80 x 100.
     */
    private void layoutVideoViews() {
        remoteVideoLayout.setPosition(0, 0, 100, 100);
        remoteVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        if (state.status == 9) {
            localVideoLayout.setPosition(72, 3, 25, 25);
        } else {
            localVideoLayout.setPosition(0, 0, 100, 100);
        }
        // A SurfaceView's z-order change takes effect only when its surface is attached to the
        // window. Removing and re-adding the local view applies setZOrderMediaOverlay, which keeps
        // the local surface above the remote one.
        localVideoLayout.removeView(localVideoView);
        localVideoView.setZOrderMediaOverlay(true);
        localVideoLayout.addView(localVideoView);
        float ratio[] = WRTCManager.getInstance().getRatio();//0-width,1-height
        if (ratio != null) {
            remoteVideoLayout.setPosition(0 + (1 - ratio[0]) / 2 * 100, 0 + (1 - ratio[1]) / 2 * 100, ratio[0] * 100, ratio[1] * 100);
        }
        // Forces a new layout pass so the remote surface takes up the new position.
        remoteVideoView.requestLayout();
    }

    private void initViews() {
        // Must run before any switchFragment call, because the connected and IP-call branches of
        // switchFragment call registerSensorListener, which needs sensorManager.
        initSensor();
        localVideoView = findViewById(R.id.local_video_view);
        remoteVideoView = findViewById(R.id.remote_video_view);
        localVideoLayout = findViewById(R.id.local_video_layout);
        remoteVideoLayout = findViewById(R.id.remote_video_layout);

        // Statuses 7 and 8 take the ringing path with sound and invite fragments, and status 9
        // rebuilds a connected screen. Any other status leaves the fragment container empty.
        switch (state.status) {
            case 7:
            case 8:
                AudioManager audioManager = ((AudioManager) WRTCEnvi.context.getSystemService(Context.AUDIO_SERVICE));
                audioManager.setMode(AudioManager.MODE_NORMAL);
                AudioUtil.updateAudioRoute(getBaseContext());
                if (!state.silent) {
                    if (!state.isInitiator) {
                        // Only the callee vibrates. Android reads the pattern as wait, vibrate,
                        // wait, vibrate, so this gives 3 s pauses between 1 s buzzes. A repeat
                        // index of 10 restarts the 20-entry pattern from its eleventh entry, which
                        // is a 3000 ms pause, so the buzzing goes on until cancel is called.
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        vibrator.vibrate(new long[]{3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000,
                                3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000, 3000, 1000}, 10);
                    }
                    // Both sides hear the same looping sound unless state.silent is set; the
                    // caller hears it at 0.3 volume.
                    ringtonePlayer = new MediaPlayer();
                    AssetFileDescriptor afd = null;
                    try {
                        afd = getResources().openRawResourceFd(R.raw.wrtc_call_incoming);
                        ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        ringtonePlayer.setLooping(true);
                        if (state.isInitiator) {
                            ringtonePlayer.setVolume(0.3f, 0.3f);
                        }
                        // Preparation is asynchronous. The callback starts playback only if the
                        // activity is not already finishing, so a call ended during preparation
                        // does not start ringing.
                        ringtonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if (!isFinishing()) {
                                    AudioManager audioManager = ((AudioManager) WRTCEnvi.context.getSystemService(Context.AUDIO_SERVICE));
                                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                    ringtonePlayer.start();
                                }
                            }
                        });
                        ringtonePlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // The descriptor can be closed once setDataSource has returned, so it is
                        // closed here on both the success path and the IOException path.
                        if (afd != null) {
                            try {
                                afd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // chattingType 1 shows the audio invite, 2 shows the video invite over the camera
                // views, and 3 shows the IP-call screen. The audio and IP types switch video off
                // in the manager.
                switch (state.chattingType) {
                    case 1:
                        switchFragment(1);
                        WRTCManager.getInstance().initVideoEnable(false);
                        break;
                    case 2:
                        // At status 7 the manager is started with both renderers; at other ringing
                        // statuses it already runs, so only the renderers are handed over.
                        if (state.status == 7) {
                            WRTCManager.getInstance().start(localVideoView, remoteVideoView);
                        } else {
                            WRTCManager.getInstance().changeRender(localVideoView, remoteVideoView);
                        }
                        layoutVideoViews();
                        switchFragment(2);
                        localVideoView.setMirror(true);
                        remoteVideoView.setMirror(false);
                        break;
                    case 3:
                        switchFragment(STATE_IP_CALL);
                        WRTCManager.getInstance().initVideoEnable(false);
                        break;
                }
                // Only the caller at status 7 asks for permissions here. IP calls need only the
                // microphone and continue with requestPid. The other types continue with
                // requestRoomInfo once their permissions are granted.
                if (state.status == 7 && state.isInitiator) {
                    if (state.chattingType == 3) {
                        requestAudioPermission();
                    } else {
                        requestCallPermissions();
                    }
                }
                break;
            // The call is already connected when the activity is created, so the connected
            // fragment and layout are rebuilt directly without any ringing.
            case 9:
                switch (state.chattingType) {
                    case 1:
                        switchFragment(STATE_AUDIO_CONNECTED);
                        break;
                    case 2:
                        layoutVideoViews();
                        switchFragment(STATE_VIDEO_CONNECTED);
                        WRTCManager.getInstance().changeRender(localVideoView, remoteVideoView);
                        // The code treats this static flag as "renders swapped". While it is true,
                        // the camera mirror setting moves to remoteVideoView, the remote layout
                        // fills the screen and the ratio is applied to the small window.
                        if (VideoConnectedFragment.connected) {
                            WRTCManager.getInstance().switchRender();
                            remoteVideoView.setMirror(!state.isCameraSwitched);
                            localVideoView.setMirror(false);
                            remoteVideoLayout.setPosition(0, 0, 100, 100);
                            // The small window is scaled by the ratio. For example, {0.8, 1.0}
                            // gives a 20 x 25 window at 72, 3. Before the first video size there
                            // is no ratio, and the views keep the places layoutVideoViews gave.
                            if (WRTCManager.getInstance().getRatio() != null) {
                                localVideoLayout.setPosition(72, 3, (WRTCManager.getInstance().getRatio())[0] * 25, (WRTCManager.getInstance().getRatio())[1] * 25);
                            }
                        } else {
                            // Not swapped: the local view shows the mirrored camera, the remote
                            // view is centred by the ratio and the corner window stays at a fixed
                            // 25 x 25.
                            localVideoView.setMirror(!state.isCameraSwitched);
                            remoteVideoView.setMirror(false);
                            if (WRTCManager.getInstance().getRatio() != null) {
                                remoteVideoLayout.setPosition(0 + (1 - WRTCManager.getInstance().getRatio()[0]) / 2 * 100, 0 + (1 - WRTCManager.getInstance().getRatio()[1]) / 2 * 100, WRTCManager.getInstance().getRatio()[0] * 100, WRTCManager.getInstance().getRatio()[1] * 100);
                            }
                            localVideoLayout.setPosition(72, 3, 25, 25);
                        }
                        break;
                    case 3:
                        // switchFragment stops the ring and the vibration only for the audio and
                        // video connected selectors, so the IP-call case stops them here.
                        if (ringtonePlayer != null) {
                            ringtonePlayer.stop();
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                        switchFragment(STATE_IP_CALL);
                        break;
                }
                break;
        }
    }

    /**
     * The parameter is a fragment selector and shadows the state field inside this method; use
     * WRTCRoomActivity.this.state for the call state.
     */
    private void switchFragment(int state) {
        // Sound stops before the paused check, so a connected call goes quiet even when the
        // fragment change is deferred.
        if (state == STATE_AUDIO_CONNECTED || state == STATE_VIDEO_CONNECTED) {
            if (ringtonePlayer != null) {
                ringtonePlayer.stop();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        }
        // Fragment transactions are skipped while paused or finishing. onPostResume later rebuilds
        // the fragment from the current status, not from this selector.
        if (paused || isFinishing()) {
            pendingUiRefresh = true;
            return;
        }

        BaseFragment newFragment = null;
        switch (state) {
            case 1:
                newFragment = new AudioInviteFragment();
                break;
            case 2:
                newFragment = new VideoInviteFragment();
                break;
            case STATE_AUDIO_CONNECTED:
                registerSensorListener();
                // Removes any pending auto-hide message and both video click listeners, so taps on
                // the video area do nothing on the audio screen.
                timeCountHandler.removeMessages(79);
                remoteVideoLayout.setOnClickListener(null);
                localVideoView.setOnClickListener(null);
                newFragment = new AudioConnectedFragment();
                break;
            case STATE_VIDEO_CONNECTED:
                timeCountHandler.removeMessages(79);
                // Video controls hide by themselves 5 s after the fragment appears; removing the
                // message first keeps only one hide pending.
                timeCountHandler.sendEmptyMessageDelayed(79, 5000L);
                // A tap on the small window toggles the swap flag and switchRender. The mirror and
                // placement rules here match those in initViews and onDidChangeVideoSize, so a
                // change to one must be made in all three.
                localVideoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoConnectedFragment.connected = !VideoConnectedFragment.connected;
                        WRTCManager.getInstance().switchRender();
                        State state = WRTCManager.getInstance().getCurrentState();
                        if (state != null) {
                            if (VideoConnectedFragment.connected) {
                                remoteVideoView.setMirror(!state.isCameraSwitched);
                                localVideoView.setMirror(false);
                                remoteVideoLayout.setPosition(0, 0, 100, 100);
                                if (WRTCManager.getInstance().getRatio() != null) {
                                    localVideoLayout.setPosition(72, 3, (WRTCManager.getInstance().getRatio())[0] * 25, (WRTCManager.getInstance().getRatio())[1] * 25);
                                }
                            } else {
                                localVideoView.setMirror(!state.isCameraSwitched);
                                remoteVideoView.setMirror(false);
                                if (WRTCManager.getInstance().getRatio() != null) {
                                    remoteVideoLayout.setPosition(0 + (1 - WRTCManager.getInstance().getRatio()[0]) / 2 * 100, 0 + (1 - WRTCManager.getInstance().getRatio()[1]) / 2 * 100, WRTCManager.getInstance().getRatio()[0] * 100, WRTCManager.getInstance().getRatio()[1] * 100);
                                }
                                localVideoLayout.setPosition(72, 3, 25, 25);
                            }
                        }
                    }
                });
                // A tap on the full-screen area toggles the controls. Hiding cancels the
                // auto-hide, and showing restarts the 5 s timer.
                remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentFragment != null) {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            if (!currentFragment.isHidden()) {
                                timeCountHandler.removeMessages(79);
                                transaction.hide(currentFragment);
                            } else {
                                timeCountHandler.removeMessages(79);
                                timeCountHandler.sendEmptyMessageDelayed(79, 5000L);
                                transaction.show(currentFragment);
                            }
                            transaction.commit();
                        }
                    }
                });
                localVideoLayout.setDraggable(true);
                newFragment = new VideoConnectedFragment();
                break;
            case STATE_IP_CALL:
                registerSensorListener();
                timeCountHandler.removeMessages(79);
                remoteVideoLayout.setOnClickListener(null);
                localVideoView.setOnClickListener(null);
                IPCallFragment ipCallFragment = new IPCallFragment();
                // Reads the activity's stored state, not a fresh one. The start warning appears
                // only for a non-mixed command at status 7.
                State currentState = WRTCRoomActivity.this.state;
                if (currentState != null && !currentState.callCommand.isMixed && currentState.status == 7) {
                    ipCallFragment.setConnectionStatus(getString(R.string.ip_call_start_warn));
                }
                newFragment = ipCallFragment;
                break;
        }
        // The new fragment is added and the old one removed in one transaction, so the container
        // is never left empty between commits. An unknown selector creates nothing and only sets
        // pendingUiRefresh.
        if (newFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, newFragment);
            if (currentFragment != null) {
                transaction.remove(currentFragment);
            }
            transaction.commit();
            currentFragment = newFragment;
        } else {
            pendingUiRefresh = true;
        }
    }

    /**
     * Video calls ask for the microphone and camera with request code 1; other calls ask only for
     * the microphone with code 2. onRequestPermissionsResult handles the same codes, and both
     * paths end in requestRoomInfo, or in finishCall with a toast.
     */
    private void requestCallPermissions() {
        if (state.chattingType == 2) {
            // On a mobile connection a two-button dialog comes first. Its first listener ends the
            // call, and its second asks for the permissions.
            if (WRTCNetworkUtil.NetworkConnectType.MOBILE == WRTCNetworkUtil.getNetworkConnectType()) {
                ShowDialogUtil.showDoubleButtonDialog(this, 0, R.string.mobile,
                        0, 0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WRTCManager.getInstance().finishCall();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WRTCPermissionUtil.requestPermissions(WRTCRoomActivity.this,
                                        new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"},
                                        1,
                                        new WRTCPermissionUtil.PermissionCallBack() {
                                            @Override
                                            public void onCheckedPermission(boolean success) {
                                                if (success) {
                                                    WRTCManager.getInstance().requestRoomInfo();
                                                } else {
                                                    WRTCManager.getInstance().finishCall();
                                                    ToastUtil.showToast(R.string.toast_chat_no_permission);
                                                }
                                            }
                                        });
                            }
                        });
            } else {
                WRTCPermissionUtil.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"},
                        1, new WRTCPermissionUtil.PermissionCallBack() {
                            @Override
                            public void onCheckedPermission(boolean success) {
                                if (success) {
                                    WRTCManager.getInstance().requestRoomInfo();
                                } else {
                                    WRTCManager.getInstance().finishCall();
                                    ToastUtil.showToast(R.string.toast_chat_no_permission);
                                }
                            }
                        });
            }
        } else {
            WRTCPermissionUtil.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 2,
                    new WRTCPermissionUtil.PermissionCallBack() {
                        @Override
                        public void onCheckedPermission(boolean success) {
                            if (success) {
                                WRTCManager.getInstance().requestRoomInfo();
                            } else {
                                WRTCManager.getInstance().finishCall();
                                ToastUtil.showToast(R.string.toast_chat_no_permission);
                            }
                        }
                    });
        }
    }

    /**
     * Used only for IP calls, with request code 5. Success asks the manager for a pid for the
     * callee id held in the stored state.
     */
    private void requestAudioPermission() {
        WRTCPermissionUtil.requestPermissions(this,
                new String[]{"android.permission.RECORD_AUDIO"},
                5,
                new WRTCPermissionUtil.PermissionCallBack() {
                    @Override
                    public void onCheckedPermission(boolean success) {
                        if (success) {
                            WRTCManager.getInstance().requestPid(state.callCommand.toId);
                        } else {
                            // On denial the ringtone stops at once, and the call ends only when
                            // the user presses the dialog's button.
                            if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                                ringtonePlayer.stop();
                            }
                            ShowDialogUtil.showSingleButtonDialog(WRTCRoomActivity.this,
                                    R.string.no_audio_permissions_title,
                                    R.string.no_permissions,
                                    R.string.ok,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            WRTCManager.getInstance().finishCall();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Releases the proximity lock so the screen is not left off, and unregisters the listener. The
     * manager is paused unless the call is moving to the floating window, where it has to keep
     * running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        if (!switchedToFloating) {
            WRTCManager.getInstance().pause();
        }
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the listener again after onPause unregistered it, following the same
        // chattingType and status rules.
        registerSensorListener();
        paused = false;
        switchedToFloating = false;
        // On KitKat and later the call screen runs immersive: the status and navigation bars are
        // hidden and only come back briefly after a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        WRTCManager.getInstance().resume();
    }

    /**
     * Replays a deferred fragment change once the activity is resumed and transactions can commit.
     * Status is read fresh from the manager while chattingType comes from the stored state; the
     * flag is cleared afterwards even if the status matched no case.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingUiRefresh) {
            State state = WRTCManager.getInstance().getCurrentState();
            if (state != null) {
                switch (state.status) {
                    case 7:
                    case 8:
                        switch (WRTCRoomActivity.this.state.chattingType) {
                            case 1:
                                switchFragment(1);
                                break;
                            case 2:
                                switchFragment(2);
                                break;
                            case 3:
                                switchFragment(STATE_IP_CALL);
                                break;
                        }
                        break;
                    case 9:
                        switch (WRTCRoomActivity.this.state.chattingType) {
                            case 1:
                                switchFragment(STATE_AUDIO_CONNECTED);
                                break;
                            case 2:
                                switchFragment(STATE_VIDEO_CONNECTED);
                                break;
                            case 3:
                                switchFragment(STATE_IP_CALL);
                                break;
                        }
                        break;
                }
            }
            pendingUiRefresh = false;
        }
    }

    /**
     * The manager computes the ratio from the new frame size and applies it to remoteVideoLayout,
     * and then the mirror and placement rules are applied again. For example, a ratio of {1.0,
     * 0.75} centres the remote view at 0, 12.5 with size 100 x 75.
     */
    @Override
    public void onDidChangeVideoSize(SurfaceViewRenderer surfaceViewRenderer, int width, int height) {
        WRTCManager.getInstance().resizeVideoWindow(this, width, height, remoteVideoLayout);
        State state = WRTCManager.getInstance().getCurrentState();
        if (state != null) {
            if (VideoConnectedFragment.connected) {
                remoteVideoView.setMirror(!state.isCameraSwitched);
                localVideoView.setMirror(false);
                remoteVideoLayout.setPosition(0, 0, 100, 100);
            } else {
                localVideoView.setMirror(!state.isCameraSwitched);
                remoteVideoView.setMirror(false);
                remoteVideoLayout.setPosition(0 + (1 - WRTCManager.getInstance().getRatio()[0]) / 2 * 100, 0 + (1 - WRTCManager.getInstance().getRatio()[1]) / 2 * 100, WRTCManager.getInstance().getRatio()[0] * 100, WRTCManager.getInstance().getRatio()[1] * 100);
            }
        }
    }

    /**
     * The mirror setting goes to whichever view the swap flag says is showing the local camera,
     * with the same negation used for isCameraSwitched elsewhere.
     */
    @Override
    public void onCameraSwitch(boolean isFrontCamera) {
        if (VideoConnectedFragment.connected) {
            remoteVideoView.setMirror(!isFrontCamera);
        } else {
            localVideoView.setMirror(!isFrontCamera);
        }
    }

    /**
     * On Android M and later without overlay permission, this opens the system settings screen in
     * a new task and leaves the activity as it is. Otherwise it shows the floating window, sets
     * switchedToFloating so onPause leaves the manager running, drops the timers and finishes.
     */
    @Override
    public void onSwitchUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            new FloatingViewController(getApplication()).show();
            switchedToFloating = true;

            timeCountHandler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    /**
     * The invite-stage switch returns to the audio invite fragment, selector 1, so the ring and
     * the vibration keep going.
     */
    @Override
    public void onVideoInvitingSwitchToAudioInvitingLocal() {
        switchFragment(1);
        ToastUtil.showToast(R.string.toast_chat_to_audio_inviting);
    }

    @Override
    public void onVideoInvitingSwitchToAudioInvitingRemote() {
        switchFragment(1);
        ToastUtil.showToast(R.string.toast_chat_to_audio_inviting);
    }

    /**
     * Moving to the audio connected fragment stops the ring and registers the proximity listener
     * through switchFragment.
     */
    @Override
    public void onVideoInvitingSwitchToAudioConnectedRemote() {
        switchFragment(STATE_AUDIO_CONNECTED);
        ToastUtil.showToast(R.string.toast_chat_to_audio_connected);
    }

    @Override
    public void onVideoConnectedSwitchToAudioConnectedLocal() {
        switchFragment(STATE_AUDIO_CONNECTED);
        ToastUtil.showToast(R.string.toast_chat_to_audio_connected);
    }

    @Override
    public void onVideoConnectedSwitchToAudioConnectedRemote() {
        switchFragment(STATE_AUDIO_CONNECTED);
        ToastUtil.showToast(R.string.toast_chat_to_audio_connected);
    }

    /**
     * The finish delegate receives the final state first. Then pending timers are dropped so no
     * timeout acts on the ended call, and the activity finishes.
     */
    @Override
    public void onFinishedWithState(State state) {
        FinishDelegate.finishWithState(this, state);
        timeCountHandler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    public void onNetworkStats(int state) {
        // Only value 1 produces a toast; every other value is ignored.
        if (state == 1) {
            ToastUtil.showToast(R.string.network_state);
        }
    }

    @Override
    public void onAudioConnected() {
        switchFragment(STATE_AUDIO_CONNECTED);
    }

    @Override
    public void onVideoConnected() {
        // layoutVideoViews reads status from the stored state. At status 9 it moves the local view
        // into the corner window before the connected fragment adds its click handlers.
        layoutVideoViews();
        switchFragment(STATE_VIDEO_CONNECTED);
    }

    @Override
    public void onCalleeNoPhoneNumber() {
        // The dialog is posted to the UI thread, so this callback may be called from another
        // thread. Its first listener ends the call, and its second turns the IP call into an audio
        // call and shows the audio invite.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    State state = WRTCManager.getInstance().getCurrentState();
                    if (state != null) {
                        ShowDialogUtil.showDoubleButtonDialog(WRTCRoomActivity.this,
                                R.string.no_phone_number_title,
                                R.string.no_phone_number,
                                0,
                                R.string.to_audio,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        WRTCManager.getInstance().finishCall();
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        WRTCManager.getInstance().switchFromIPCall2AudioCall();
                                        switchFragment(1);
                                    }
                                });
                    }
                }
            });
        }
    }

    @Override
    public void onChatTimeChanged(int audioSeconds) {
        // Updates that arrive before any fragment exists are dropped; seconds are formatted by
        // WRTCEnvi.secondsToClockTime.
        if (currentFragment != null) {
            currentFragment.chatTimeCounting(WRTCEnvi.secondsToClockTime(audioSeconds));
        }
    }

    @Override
    public void onAudioModeChanged(int audioMode) {
        if (currentFragment != null) {
            currentFragment.updateAudioMode(audioMode);
        }
    }

    @Override
    public void onGetUserInfo(final String userName) {
        // The name is posted to the UI thread. If no fragment exists yet, the name is not shown.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment != null) {
                        currentFragment.updateOtherName(userName);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys silence the ringtone for the callee only, and the vibration continues.
        // super still handles the key, so the volume changes as usual.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (ringtonePlayer != null && ringtonePlayer.isPlaying() && !state.isInitiator) {
                ringtonePlayer.stop();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onIPCallRingtone() {
        Log.i(TAG, "onIPCallRingtone");
        // The player is stopped, not released; onDestroy releases it later.
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onJoinedToRoom() {
        // Only the caller schedules timers. At 20 s a no-response text appears (31), and at 30 s
        // it is cleared (47). At 60 s, or 120 s for IP calls, the call ends if it is not yet at
        // status 9 (63).
        if (state != null && state.isInitiator) {
            timeCountHandler.sendEmptyMessageDelayed(31, 20000L);
            timeCountHandler.sendEmptyMessageDelayed(47, 30000L);
            if (state.chattingType == 3) {
                timeCountHandler.sendEmptyMessageDelayed(63, 120000L);
            } else {
                timeCountHandler.sendEmptyMessageDelayed(63, 60000L);
            }

            // IP calls show a connecting text at 3 s (95) and clear it at 5 s (111). A mixed audio
            // call tries to switch to an IP call at 10 s (127).
            if (state.chattingType == 3) {
                timeCountHandler.sendEmptyMessageDelayed(95, 3000L);
                timeCountHandler.sendEmptyMessageDelayed(111, 5000L);
            } else if (state.chattingType == 1 && state.callCommand.isMixed) {
                timeCountHandler.sendEmptyMessageDelayed(127, 10000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted; the method returns without ending the
        // call.
        if (grantResults.length == 0) {
            return;
        }
        // For each code, any denied permission ends the call with a toast. Code 3 leads to accept,
        // 4 to audioAccept, and 1 and 2 to requestRoomInfo.
        if (requestCode == 3) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    WRTCManager.getInstance().finishCall();
                    ToastUtil.showToast(R.string.toast_chat_no_permission);

                    return;
                }
            }
            WRTCManager.getInstance().accept();
        } else if (requestCode == 4) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    WRTCManager.getInstance().finishCall();
                    ToastUtil.showToast(R.string.toast_chat_no_permission);

                    return;
                }
            }
            WRTCManager.getInstance().audioAccept();
        } else if (requestCode == 1) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    WRTCManager.getInstance().finishCall();
                    ToastUtil.showToast(R.string.toast_chat_no_permission);
                    return;
                }
            }
            WRTCManager.getInstance().requestRoomInfo();
        } else if (requestCode == 2) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    WRTCManager.getInstance().finishCall();
                    ToastUtil.showToast(R.string.toast_chat_no_permission);
                    return;
                }
            }
            WRTCManager.getInstance().requestRoomInfo();
        } else if (requestCode == 5) {
            // For code 5 a denial stops the ringtone and shows a dialog whose button ends the
            // call. Success calls requestPid with the fresh state's callee id, and does nothing if
            // the call has already gone.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {//授权被拒
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                    }
                    ShowDialogUtil.showSingleButtonDialog(this,
                            R.string.no_audio_permissions_title,
                            R.string.no_permissions,
                            R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    WRTCManager.getInstance().finishCall();
                                }
                            });
                    return;
                }
            }
            State currentState = WRTCManager.getInstance().getCurrentState();
            if (currentState != null) WRTCManager.getInstance().requestPid(currentState.callCommand.toId);
        }
    }

    /**
     * Runs the delayed actions scheduled by onJoinedToRoom and switchFragment. A message is
     * ignored once the activity has been collected or is finishing, and each case reads a fresh
     * state so it sees any connection made since scheduling.
     */
    private static class TimeCountHandler extends Handler {
        private WeakReference<WRTCRoomActivity> activityRef;

        TimeCountHandler(WRTCRoomActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WRTCRoomActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                State state = WRTCManager.getInstance().getCurrentState();
                switch (msg.what) {
                    case 31:
                        // Timeout texts and the hang-up apply only while the call has not reached
                        // status 9, so a connected call is never cut off by them.
                        if (activity.currentFragment != null && state != null && state.status != 9) {
                            activity.currentFragment.setConnectionStatus(activity.getString(R.string.video_inviting_no_response));
                        }
                        break;
                    case 47:
                        if (activity.currentFragment != null && state != null && state.status != 9) {
                            activity.currentFragment.setConnectionStatus("");
                        }
                        break;
                    case 63:
                        if (state != null && state.status != 9) {
                            WRTCManager.getInstance().finishCall();
                        }
                        break;
                    case 79:
                        // While paused the hide is skipped and not scheduled again, so the
                        // controls stay visible until the next tap restarts the timer.
                        if (activity.paused) {
                            break;
                        }
                        if (activity.currentFragment != null && !activity.currentFragment.isHidden()) {
                            activity.getFragmentManager().beginTransaction().hide(activity.currentFragment).commit();
                        }
                        break;
                    case 95:
                        // The connecting text applies only to an IP-call fragment at status 8.
                        if (activity.currentFragment != null && state != null && state.status == 8) {
                            if (activity.currentFragment instanceof IPCallFragment) {
                                ((IPCallFragment) activity.currentFragment).setActionStatus(activity.getString(R.string.ip_call_connecting));
                            }
                        }
                        break;
                    case 111:
                        if (activity.currentFragment instanceof IPCallFragment) {
                            activity.currentFragment.setConnectionStatus("");
                        }
                        break;
                    case 127:
                        // Runs only for an audio call that is not connected and whose mixed mode
                        // has not started. If the manager switches to an IP call, the IP fragment
                        // replaces the audio invite, and the audio invite's no-response text, its
                        // clearing and its hang-up timers are cancelled.
                        if (state != null && state.chattingType == 1 && state.status != 9 && !state.mixedRunning) {
                            if (WRTCManager.getInstance().switchToIPCall()) {
                                activity.switchFragment(WRTCRoomActivity.STATE_IP_CALL);
                                activity.currentFragment.setConnectionStatus(activity.getString(R.string.audio_inviting_switch_to_ip));
                                activity.timeCountHandler.removeMessages(31);
                                activity.timeCountHandler.removeMessages(47);
                                activity.timeCountHandler.removeMessages(63);
                            }
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
