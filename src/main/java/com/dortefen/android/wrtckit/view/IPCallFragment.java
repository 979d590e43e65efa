/*
 * Drives the audio call screen. It fills in the peer's name, avatar and blurred background, shows
 * the inviting, timer and connection-status text, and wires the mute, hands-free, keypad, minimize
 * and hang-up buttons to the WRTCManager singleton. Views are looked up once in initViews, which
 * runs from onActivityCreated, so methods called from outside either check for null views or
 * expect that lookup to have happened. The static audioMode holds the last recorded audio mode
 * across fragment instances. Both initViews and updateAudioMode compare audioMode with the
 * manager's State to decide whether to redraw the hands-free icon or ask the manager to toggle.
 * Network usage counting runs from view creation until onDestroy.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortefen.android.wrtckit.R;
import com.dortefen.android.wrtckit.WRTCRoomActivity;
import com.dortefen.android.wrtckit.adapter.DialKeyAdapter;
import com.dortefen.android.wrtckit.api.ImageLoaderProvider;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;
import com.dortefen.android.wrtckit.controller.WRTCManager;
import com.dortefen.android.wrtckit.model.State;
import com.dortefen.android.wrtckit.util.BitmapUtil;
import com.dortefen.android.wrtckit.util.NetworkUsageUtil;
import com.dortefen.android.wrtckit.util.ShowDialogUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;

import java.util.ArrayList;
import java.util.Map;

public class IPCallFragment extends BaseFragment {
    /**
     * Static, so the value outlives any single fragment. The modes 2 and 1 are the ones marked
     * headset and speaker in updateAudioMode, and the value starts at 2.
     */
    public static int audioMode = 2;
    private static final String TAG = IPCallFragment.class.getSimpleName();

    private RelativeLayout rootLayout;
    private TextView nameText;
    private TextView statusText;
    private ArrayList<Map<String, String>> dialKeyValues;
    private TextView numberText;
    private Button muteButton;
    private Button handsFreeButton;
    private RelativeLayout infoLayout;
    private RelativeLayout includeLayout;
    private LinearLayout keyControlLayout;
    private TextView hideText;
    private ImageView minimizeView;

    private TextView chatTimeText;
    private TextView timeText;
    private LoadingDotsView dotsView;
    private LoadingDotsView dotsIpView;
    private RelativeLayout callButtonLayout;
    private RelativeLayout titleNameLayout;
    private TextView actionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts usage counting under the "IPCall" label; the matching stop is in onDestroy.
        NetworkUsageUtil.start("IPCall");
        return inflater.inflate(R.layout.wrtc_fragment_ip_call, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because it calls getView(), which is only non-null
        // after onCreateView has returned.
        initViews();
    }

    @Override
    public void onDestroy() {
        NetworkUsageUtil.stop();
        super.onDestroy();
    }

    @Override
    public void updateOtherName(String name) {
        // The field is null until initViews has run, so a name update that arrives earlier is
        // dropped.
        if (nameText != null) {
            nameText.setText(name);
        }
    }

    public void setActionStatus(String status) {
        // A null or empty status leaves both the status line and the title-bar action text
        // unchanged.
        if (!TextUtils.isEmpty(status)) {
            statusText.setText(status);
            actionText.setText(status);
        }
    }

    @Override
    public void setConnectionStatus(String status) {
        Log.i(TAG, "status=" + status);
        // Stored even when the views do not exist yet, so that initViews can show it once they do.
        this.connectionStatus = status;
        if (networkStatusView != null) {
            if (!TextUtils.isEmpty(status)) {
                networkStatusView.setVisibility(View.VISIBLE);
                networkStatusView.setText(status);
            } else {
                networkStatusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void chatTimeCounting(String timeText) {
        // Each timer tick switches the screen from its inviting look to its connected look. The
        // status text, both dot animations, the action text and the network status are hidden, and
        // the call buttons and the minimize button appear.
        if (chatTimeText != null && this.timeText != null) {
            chatTimeText.setText(timeText);
            this.timeText.setText(timeText);
            statusText.setVisibility(View.GONE);
            dotsView.setVisibility(View.GONE);
            dotsIpView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
            callButtonLayout.setVisibility(View.VISIBLE);
            minimizeView.setVisibility(View.VISIBLE);
            networkStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateAudioMode(int mode) {
        // Without a current State there is nothing to compare against, so the request is ignored.
        State state = WRTCManager.getInstance().getCurrentState();
        if (state == null) {
            return;
        }
        switch (mode) {
            case 2:
                // When the manager reports mode 3 and the fragment last recorded speaker (1), a
                // headset request is not applied to the icon. It is passed back to the manager as
                // a toggle, and the icon is left as it is.
                if (state.audioMode == 3 && audioMode == 1) {
                    WRTCManager.getInstance().onToggleMicMode();
                    return;
                }
                // headset
                audioMode = mode;
                if (null != handsFreeButton) {
                    Drawable drawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_normal);
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so they
                    // are set to its minimum size first.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, drawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
            case 1:
                // Mirror of the headset case: when mode 3 is reported and headset (2) was last
                // recorded, a speaker request becomes a toggle instead.
                if (state.audioMode == 3 && audioMode == 2) {
                    WRTCManager.getInstance().onToggleMicMode();
                    return;
                }
                // speaker
                audioMode = 1;
                if (null != handsFreeButton) {
                    Drawable drawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_selected);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, drawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
            case 3:
                // Mode 3 sets audioMode to the State's own mode when that is a positive value
                // other than 3, and otherwise keeps the recorded value. For example, a State mode
                // of 1 makes audioMode 1. The icon returns to normal in either case.
                if (state.audioMode != 3 && state.audioMode > 0) {
                    audioMode = state.audioMode;
                }
                if (null != handsFreeButton) {
                    Drawable drawable = getResources().getDrawable(R.drawable.wrtc_ic_hands_free_normal);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    handsFreeButton.setCompoundDrawables(null, drawable, null, null);
                    handsFreeButton.setCompoundDrawablePadding(42);
                }
                break;
        }
    }

    /**
     * Looks up every view and restores the status, name and avatar from the manager's State. It
     * then positions the mute and hands-free buttons, sets the click handlers and syncs the audio
     * and mute icons. It needs getView() to be non-null and a WRTCRoomActivity host.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) getView();
        final ImageView avatarView = (ImageView) getView().findViewById(R.id.iv_freefone_avatar);
        nameText = (TextView) getView().findViewById(R.id.tv_freefone_name);

        networkStatusView = (TextView) getView().findViewById(R.id.invite_status);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) networkStatusView.getLayoutParams();
        // Places the connection status at 70% of the screen height, e.g. 1344 px on a 1920 px
        // screen. The params object is edited in place before the first layout pass.
        layoutParams.topMargin = (int) (WRTCEnvi.screenHeight * 0.7f);
        // Shows any status that setConnectionStatus stored before the views existed.
        if (TextUtils.isEmpty(connectionStatus)) {
            networkStatusView.setVisibility(View.GONE);
        } else {
            networkStatusView.setVisibility(View.VISIBLE);
            networkStatusView.setText(connectionStatus);
        }

        statusText = (TextView) getView().findViewById(R.id.tv_freefone_action);
        infoLayout = (RelativeLayout) getView().findViewById(R.id.rl_info);
        Button dialKeyButton = (Button) getView().findViewById(R.id.btn_dial);
        muteButton = (Button) getView().findViewById(R.id.btn_mute);
        handsFreeButton = (Button) getView().findViewById(R.id.btn_hands_free);
        Button hangUpButton = (Button) getView().findViewById(R.id.btn_disconnect);
        Button dialKeyHangUpButton = (Button) getView().findViewById(R.id.btn_dial_key_disconnect);

        keyControlLayout = (LinearLayout) getView().findViewById(R.id.ll_key_control);
        includeLayout = (RelativeLayout) getView().findViewById(R.id.ll_include);
        hideText = (TextView) getView().findViewById(R.id.tv_hide);
        numberText = (TextView) getView().findViewById(R.id.et_num);

        minimizeView = (ImageView) getView().findViewById(R.id.iv_minimize);

        chatTimeText = (TextView) getView().findViewById(R.id.tv_chat_time);
        timeText = (TextView) getView().findViewById(R.id.tv_time);
        dotsView = (LoadingDotsView) getView().findViewById(R.id.tv_dot);
        dotsIpView = (LoadingDotsView) getView().findViewById(R.id.tv_dot_ip);
        callButtonLayout = (RelativeLayout) getView().findViewById(R.id.rl_ip_call_button);

        DialKeyView dialKeyView = (DialKeyView) getView().findViewById(R.id.view_key);
        titleNameLayout = (RelativeLayout) getView().findViewById(R.id.rl_title_name);
        final TextView ipCallNameText = (TextView) getView().findViewById(R.id.tv_ip_call_name);
        actionText = (TextView) getView().findViewById(R.id.tv_ip_call_action);

        // The adapter and the click handler share this list, so grid position N reads the same
        // entry N that was drawn.
        dialKeyValues = dialKeyView.getValueList();
        GridView gridView = dialKeyView.getGridView();
        DialKeyAdapter adapter = new DialKeyAdapter(getActivity(), dialKeyValues);

        State currState = WRTCManager.getInstance().getCurrentState();
        if (currState != null) {
            // callCommand is taken from the manager's State; the name and avatar code further down
            // runs only when it is non-null.
            callCommand = currState.callCommand;

            // Only statuses 7 and 8 set up the inviting text and the dot animations; any other
            // status keeps the layout defaults.
            switch (currState.status) {
                case 8:
                case 7:
                    statusText.setText(R.string.ip_call_inviting);
                    actionText.setText(R.string.ip_call_inviting);
                    dotsIpView.setVisibility(View.VISIBLE);
                    dotsView.setVisibility(View.VISIBLE);
                    break;
            }

        }

        if (callCommand != null) {
            // The initiator sees the callee's name, and the callee sees the caller's name.
            nameText.setText(callCommand.isInitiator ? callCommand.getToName() : callCommand.getSenderName());
            ipCallNameText.setText(callCommand.isInitiator ? callCommand.getToName() : callCommand.getSenderName());

            // The cast requires the host to be WRTCRoomActivity. That activity holds localBitmap
            // and remoteBitmap, so a recreated fragment can reuse them without loading again.
            final WRTCRoomActivity activity = (WRTCRoomActivity) getActivity();
            Bitmap localBitmap = activity.localBitmap;
            // A cached avatar is reused directly. Its blurred copy is computed only once and
            // stored back on the activity.
            if (localBitmap != null) {
                avatarView.setImageBitmap(BitmapUtil.circleBitmap(localBitmap));
                Bitmap blurBitmap = activity.remoteBitmap;
                if (blurBitmap == null) {
                    blurBitmap = BitmapUtil.fastBlur(localBitmap);
                    activity.remoteBitmap = blurBitmap;
                }

                // setBackground exists from API 16 on; older releases use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.setBackground(new BitmapDrawable(getResources(), blurBitmap));
                } else {
                    rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurBitmap));
                }

            } else {
                // Requests a square image sized to the audio avatar dimension in pixels. It uses
                // the callee's avatar when this side started the call and the caller's avatar
                // otherwise.
                final int audioAvatarSize = getResources().getDimensionPixelOffset(R.dimen.audio_avatar_size);
                WRTCManager.getInstance().loadImage(WRTCEnvi.makeUpUrl(callCommand.isInitiator ? callCommand.getToAvatar()
                        : callCommand.getSenderAvatar(), audioAvatarSize, audioAvatarSize), new ImageLoaderProvider.ImageListener() {
                    @Override
                    public void onError() {
                        // The callback can arrive after the fragment has left its activity, in
                        // which case nothing is drawn.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // On failure the bundled default avatar is circled and blurred, but
                        // nothing is cached on the activity, so a later initViews tries the load
                        // again.
                        Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gmacs_ic_default_avatar);
                        avatarView.setImageBitmap(BitmapUtil.circleBitmap(defaultBitmap));
                        Bitmap blurBitmap = BitmapUtil.fastBlur(defaultBitmap);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            rootLayout.setBackground(new BitmapDrawable(activity.getResources(), blurBitmap));
                        } else {
                            rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), blurBitmap));
                        }
                    }

                    @Override
                    public void onResponse(Bitmap response, boolean isImmediate) {
                        WRTCRoomActivity activity = (WRTCRoomActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (response != null) {
                            // Both the image and its blur are cached on the activity, so the next
                            // initViews takes the cached branch above.
                            activity.localBitmap = response;
                            avatarView.setImageBitmap(BitmapUtil.circleBitmap(response));
                            Bitmap blurBitmap = BitmapUtil.fastBlur(response);
                            activity.remoteBitmap = blurBitmap;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                rootLayout.setBackground(new BitmapDrawable(activity.getResources(), blurBitmap));
                            } else {
                                rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), blurBitmap));
                            }
                        }
                    }
                });
            }
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                titleNameLayout.setVisibility(View.GONE);
                numberText.setVisibility(View.VISIBLE);
                // Each key press replaces the title name with the digits typed so far and appends
                // the key's "name" entry. For example, after "12", a key whose name is "3" gives
                // "123".
                String numText = numberText.getText().toString().trim();
                String code = dialKeyValues.get(position).get("name");

                numText = numText + code;
                //发送按键到对端
                WRTCManager.getInstance().inputKeypadNumber(code);
                numberText.setText(numText);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // UNSPECIFIED specs let the button report its natural width before it has been laid out.
        final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        muteButton.measure(w, h);
        int mutedButtonWidth = muteButton.getMeasuredWidth();
        // Centres the mute button in the left third of the screen. On a 1080 px screen with a 200
        // px button, (360 - 200) / 2 = 80 px.
        params.leftMargin = (WRTCEnvi.screenWidth / 3 - mutedButtonWidth) / 2;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        muteButton.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsOfMuted = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The hands-free button gets the same margin from the right edge, which places it as a
        // mirror image in the right third.
        paramsOfMuted.rightMargin = params.leftMargin;
        paramsOfMuted.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        handsFreeButton.setLayoutParams(paramsOfMuted);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager's return value is taken as the new muted state for the icon.
                boolean isOn = WRTCManager.getInstance().onToggleMicMute();
                updateMuteIcon(isOn);
            }
        });

        Drawable dialDrawable = getResources().getDrawable(R.drawable.wrtc_ic_dial);
        dialDrawable.setBounds(0, 0, dialDrawable.getMinimumWidth(), dialDrawable.getMinimumHeight());
        dialKeyButton.setCompoundDrawables(null, dialDrawable, null, null);
        dialKeyButton.setCompoundDrawablePadding(25);

        dialKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点按钮后，应该去掉名字和状态，显示访问框和按键区域
                infoLayout.setVisibility(View.GONE);
                keyControlLayout.setVisibility(View.GONE);
                networkStatusView.setVisibility(View.GONE);
                includeLayout.setVisibility(View.VISIBLE);
                // The tv_hide text undoes these visibility changes.
                hideText.setVisibility(View.VISIBLE);
            }
        });

        handsFreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is not changed here; it changes only when updateAudioMode is called.
                WRTCManager.getInstance().onToggleMicMode();
            }
        });

        if (currState != null) {
            // Brings the manager in line with the static audioMode. If the State is in mode 3 or
            // already matches, only the icon is refreshed; otherwise the manager is told to
            // toggle. For example, audioMode 1 left from an earlier screen and a State mode of 2
            // lead to onToggleMicMode.
            if (currState.audioMode == 3 || currState.audioMode == audioMode) {
                updateAudioMode(currState.audioMode);
            } else {
                WRTCManager.getInstance().onToggleMicMode();
            }
            // The mute icon follows the State's flag, so it matches the call even when this screen
            // is recreated.
            updateMuteIcon(currState.isMicMute);
            callCommand = currState.callCommand;
        }

        minimizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The State is read at click time, so the click does nothing if there is no
                // current State.
                State state = WRTCManager.getInstance().getCurrentState();
                if (state != null) {
                    // The tip appears only while the stored flag is still true and the State's
                    // mode is 2. The flag defaults to true when it has never been stored.
                    boolean showDialog = (boolean) WRTCEnvi.getParam("isFirstMinimize_ipcall", true);
                    if (showDialog && state.audioMode == 2) {
                        ShowDialogUtil.showSingleButtonDialog(getActivity(), 0, R.string.audio_minimize_tip,
                                0, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Pressing the dialog button stores the flag and
                                        // minimizes, so later minimizes skip the tip.
                                        WRTCEnvi.setParam("isFirstMinimize_ipcall", false);
                                        WRTCManager.getInstance().switchUI();
                                    }
                                });
                    } else {
                        WRTCManager.getInstance().switchUI();
                    }
                }
            }
        });

        hideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses the keypad click handler, except that the network status stays hidden.
                infoLayout.setVisibility(View.VISIBLE);
                keyControlLayout.setVisibility(View.VISIBLE);
                networkStatusView.setVisibility(View.GONE);
                includeLayout.setVisibility(View.GONE);
                hideText.setVisibility(View.GONE);
            }
        });

        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main hang-up button and the one on the keypad panel both end the call the
                // same way.
                WRTCManager.getInstance().finishCall();
            }
        });

        dialKeyHangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().finishCall();
            }
        });
    }

    /**
     * Called after every mute toggle and from initViews with the State's flag; true shows the
     * selected drawable.
     */
    private void updateMuteIcon(boolean isMuted) {
        Drawable drawable;
        if (isMuted) {
            drawable = getResources().getDrawable(R.drawable.wrtc_ic_mute_selected);
        } else {
            drawable = getResources().getDrawable(R.drawable.wrtc_ic_mute_normal);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        muteButton.setCompoundDrawables(null, drawable, null, null);
        muteButton.setCompoundDrawablePadding(42);
    }
}
