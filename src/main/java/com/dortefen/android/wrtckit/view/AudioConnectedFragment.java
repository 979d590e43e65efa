/*
 * Shows the connected audio call screen. onCreateView starts network usage tracking and inflates
 * the layout, and onActivityCreated then runs initViews. initViews binds the views, wires the
 * minimize, hang-up, mute and hands-free buttons to WRTCManager, and syncs the mode and mute icons
 * from the manager's current State. The static audioMode remembers the last mode this screen
 * accepted, and updateAudioMode uses it to decide whether to draw a requested mode or ask the
 * manager to toggle again. The other party's name and avatar come from the State's callCommand,
 * with a blurred copy of the avatar set as the background, and onDestroy stops the tracking begun
 * in onCreateView.
 */
package com.dortefen.android.wrtckit.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.WRTCRoomActivity;
import com.dortefen.android.wrtckit.api.ImageLoaderProvider;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.BitmapUtil;
import com.dortefen.android.wrtckit.util.NetworkUsageUtil;
import com.dortefen.android.wrtckit.util.ShowDialogUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;

/**
 * 音频通话(连接成功)
 */
public class AudioConnectedFragment extends BaseFragment {
    /**
     * Static and public, so the value outlives any one fragment and starts at 2. initViews
     * compares the State's mode with it. updateAudioMode overwrites it with 1 or 2, and in the 3/4
     * branch with the State's mode when that is positive and not 3.
     */
    public static int audioMode = 2; //音频播放模式
    private TextView nameText;
    private Button muteButton;
    private Button handsFreeButton;
    private TextView timeText;

    /**
     * Receives an already formatted time string. The null check covers calls that arrive before
     * initViews has bound timeText.
     */
    @Override
    public void chatTimeCounting(String timeStr) {
        if (timeText != null) {
            timeText.setText(timeStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tracking starts when the view is created and runs until onDestroy stops it.
        NetworkUsageUtil.start("AudioCall");
        return inflater.inflate(R.layout.wrtc_fragment_audio_connected, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView only returns the inflated layout after onCreateView, so the views are bound here
        // and not earlier.
        initViews();
    }

    private void initViews() {
        // The layout root must be a RelativeLayout or the cast fails. The same reference is
        // captured by the image callbacks below to receive the blurred background.
        RelativeLayout rlFragmentRoot = (RelativeLayout) getView();
        assert rlFragmentRoot != null;

        nameText = (TextView) rlFragmentRoot.findViewById(R.id.name);

        ImageView minimize = (ImageView) getView().findViewById(R.id.minimize);
        final ImageView avatar = (ImageView) getView().findViewById(R.id.avatar);
        Button muteButton1 = (Button) getView().findViewById(R.id.mute);
        muteButton = muteButton1;
        Button handsFreeButton1 = (Button) getView().findViewById(R.id.hands_free);
        handsFreeButton = handsFreeButton1;

        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                State currentState = WRTCManager.getInstance().getCurrentState();
                if (null == currentState) {
                    return;
                }
                // The flag reads true until the dialog's button clears it. The tip therefore
                // appears only while that flag is set and the State's mode is 2; in every other
                // case minimizing calls switchUI at once.
                boolean isFirstMinimize = ((boolean) WRTCEnvi.getParam("isFirstMinimize_audio", true));
                if (isFirstMinimize && currentState.audioMode == 2) {
                    // 首次最小化，弹窗提示
                    ShowDialogUtil.showSingleButtonDialog(getActivity(),
                            0, R.string.audio_minimize_tip, 0,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clearing the flag before switching means later minimizes
                                    // skip the dialog.
                                    WRTCEnvi.setParam("isFirstMinimize_audio", false);
                                    WRTCManager.getInstance().switchUI();
                                }
                            });
                } else {
                    WRTCManager.getInstance().switchUI();
                }
            }
        });

        timeText = (TextView) getView().findViewById(R.id.time);

        // connection status
        networkStatusView = (TextView) getView().findViewById(R.id.network_status);
        // Shows whatever status text the inherited connectionStatus field holds when the views are
        // built; empty or null hides the label.
        if (TextUtils.isEmpty(connectionStatus)) {
            networkStatusView.setVisibility(View.GONE);
        } else {
            networkStatusView.setVisibility(View.VISIBLE);
            networkStatusView.setText(connectionStatus);
        }


        Button disconnect = (Button) getView().findViewById(R.id.disconnect);
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().finishCall();
            }
        });

        // 重新计算按钮位置
        RelativeLayout.LayoutParams autoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // UNSPECIFIED specs yield the button's wrap-content width before layout has run, when its
        // real width would still be 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        muteButton1.measure(widthSpec, heightSpec);
        int measuredWidth = muteButton1.getMeasuredWidth();
        // Centres the mute button in the left third of the screen. For example, screenWidth 1080
        // and a measured width of 200 give (360 - 200) / 2 = 80.
        autoLayoutParams.leftMargin = (WRTCEnvi.screenWidth / 3 - measuredWidth) / 2;
        autoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        muteButton1.setLayoutParams(autoLayoutParams);

        RelativeLayout.LayoutParams autoLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The hands-free button takes the same margin from the right edge, which centres it in the
        // right third when both buttons are equally wide.
        autoLayoutParams1.rightMargin = autoLayoutParams.leftMargin;
        autoLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        handsFreeButton1.setLayoutParams(autoLayoutParams1);

        muteButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onToggleMicMute returns the new mute state, and that value drives the icon
                // directly.
                boolean isMute = WRTCManager.getInstance().onToggleMicMute();
                updateMuteIcon(isMute);
            }
        });
        handsFreeButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No icon changes here; only updateAudioMode swaps the hands-free icon.
                WRTCManager.getInstance().onToggleMicMode();
            }
        });

        State currentState = WRTCManager.getInstance().getCurrentState();
        if (currentState != null) {
            // Modes 3 and 4, or a mode equal to the static audioMode, are drawn as they are. Any
            // other value asks the manager to toggle instead: for example, State mode 1 while
            // audioMode is 2 calls onToggleMicMode rather than redrawing.
            if (currentState.audioMode == 3
                    || currentState.audioMode == 4
                    || currentState.audioMode == audioMode) {
                updateAudioMode(currentState.audioMode);
            } else {
                WRTCManager.getInstance().onToggleMicMode();
            }
            updateMuteIcon(currentState.isMicMute);
            // If State is null, callCommand keeps its earlier value, which may be null, and the
            // name and avatar block below is then skipped.
            callCommand = currentState.callCommand;
        }

        // show otherName & otherAvatar
        if (callCommand != null) {
            final WRTCRoomActivity rowActivity = (WRTCRoomActivity) getActivity();
            // When this side started the call the callee's name is shown, otherwise the sender's.
            nameText.setText(callCommand.isInitiator ? callCommand.getToName() : callCommand.getSenderName());
            // The cast requires the host to be WRTCRoomActivity. Cached bitmaps there skip the
            // network load. remoteBitmap is used as the background when present; otherwise a fresh
            // blur of localBitmap is used.
            if (rowActivity.localBitmap != null) {
                avatar.setImageBitmap(BitmapUtil.circleBitmap(rowActivity.localBitmap));
                Bitmap bitmap = rowActivity.remoteBitmap;
                if (bitmap == null) {
                    bitmap = BitmapUtil.fastBlur(rowActivity.localBitmap);
                }
                // setBackground exists only from API 16 (Jelly Bean), so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rlFragmentRoot.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                } else {
                    rlFragmentRoot.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            } else {
                int avatarSize = getResources().getDimensionPixelOffset(R.dimen.audio_avatar_size);
                // Builds the URL for a square of audio_avatar_size pixels and picks the callee's
                // or the sender's avatar by the same rule as the name.
                String avatarUrl = WRTCEnvi.makeUpUrl(callCommand.isInitiator ? callCommand.getToAvatar() : callCommand.getSenderAvatar(), avatarSize, avatarSize);
                WRTCManager.getInstance().loadImage(avatarUrl, new ImageLoaderProvider.ImageListener() {
                    @Override
                    public void onError() {
                        // The callback can arrive after the fragment is detached. getActivity is
                        // then null and nothing is drawn.
                        Activity activity = getActivity();
                        if(activity == null){
                            return;
                        }
                        // On failure, the bundled default avatar fills both the round image and
                        // the blurred background.
                        Bitmap defaultRemoteAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gmacs_ic_default_avatar);
                        avatar.setImageBitmap(BitmapUtil.circleBitmap(defaultRemoteAvatar));
                        Bitmap bitmap = BitmapUtil.fastBlur(defaultRemoteAvatar);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rlFragmentRoot.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                        } else {
                            rlFragmentRoot.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                        }

                    }

                    @Override
                    public void onResponse(Bitmap bitmap, boolean isFromCache) {
                        Activity activity = getActivity();
                        if(activity == null){
                            return;
                        }
                        // A null bitmap leaves both the avatar and the background unchanged, and
                        // the loaded bitmap is not stored on the activity.
                        if (bitmap != null) {
                            avatar.setImageBitmap(BitmapUtil.circleBitmap(bitmap));
                            bitmap = BitmapUtil.fastBlur(bitmap);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                rlFragmentRoot.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                            } else {
                                rlFragmentRoot.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                            }
                        }
                    }
                });


            }
        }
    }

    /**
     * Called from initViews and the mute click, so muteButton must already be bound. setBounds is
     * required because setCompoundDrawables, unlike its WithIntrinsicBounds form, draws nothing
     * without bounds.
     */
    private void updateMuteIcon(boolean mute) {
        Drawable topDrawable;
        if (mute) {
            topDrawable = getResources().getDrawable(R.drawable.wrtc_ic_mute_selected);
        } else {
            topDrawable = getResources().getDrawable(R.drawable.wrtc_ic_mute_normal);
        }
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        muteButton.setCompoundDrawables(null, topDrawable, null, null);
        // The padding is given in pixels, not dp.
        muteButton.setCompoundDrawablePadding(42);
    }

    @Override
    public void setConnectionStatus(String connectionStatus) {
    }


    @Override
    public void onDestroy() {
        NetworkUsageUtil.stop();
        super.onDestroy();
    }

    @Override
    public void updateAudioMode(int mode) {
        Log.d("AudioConnectedFragment", "updateAudioMode");

        // Without a State, the icon and audioMode both stay as they were.
        State currentState = WRTCManager.getInstance().getCurrentState();
        if (null == currentState) {
            return;
        }
        switch (mode) {
            case 3:
            case 4:
                // Modes 3 and 4 show the pressed icon. First, the State's current mode is saved
                // into audioMode if it is positive and not 3: State mode 1 stores 1, while State
                // mode 3 keeps the old value, so later requests for 1 or 2 can be compared against
                // it.
                if (currentState.audioMode != 3 && currentState.audioMode > 0) {
                    audioMode = currentState.audioMode;
                }
                if (null != handsFreeButton) {
                    Drawable topDrawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_pressed);
                    topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, topDrawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
            case 2:
                // A request for mode 2 is not drawn while State is in mode 3 and the remembered
                // mode is 1. The manager is asked to toggle instead, and both audioMode and the
                // icon stay unchanged.
                if (currentState.audioMode == 3 &&
                        audioMode == 1) {
                    WRTCManager.getInstance().onToggleMicMode();
                    return;
                }
                audioMode = mode;
                if (null != handsFreeButton) {
                    Drawable topDrawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_normal);
                    topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, topDrawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
            case 1:
                // Mirror of the mode-2 case: with State in mode 3 and a remembered mode of 2, a
                // request for mode 1 becomes a toggle instead of a redraw.
                if (currentState.audioMode == 3 &&
                        audioMode == 2) {
                    WRTCManager.getInstance().onToggleMicMode();
                    return;
                }
                audioMode = 1;
                if (null != handsFreeButton) {
                    Drawable topDrawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_selected);
                    topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, topDrawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
            // Any other mode value changes nothing.
            default:
                break;
        }
    }

    @Override
    public void updateOtherName(String otherName) {
        // Name updates can arrive before initViews; those are dropped, and initViews later sets
        // the name from callCommand.
        if (nameText != null) {
            nameText.setText(otherName);
        }
    }
}
