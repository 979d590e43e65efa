/*
 * Shows the invitation screen for both sides of an audio call. initViews, run from
 * onActivityCreated, binds the views and shows any stored connection status. It wires refuse to
 * finishCall and accept to a RECORD_AUDIO permission request, then reads callCommand from the
 * manager's State. updateInviteLayout arranges the buttons and texts by whether this side started
 * the call. The other party's avatar comes from bitmaps cached on WRTCRoomActivity or is loaded by
 * URL, and a loaded avatar and its blur are written back to that activity for later screens.
 */
package com.dortefen.android.wrtckit.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.dortefen.android.wrtckit.util.ToastUtil;
import com.dortefen.android.wrtckit.util.WRTCEnvi;
import com.dortefen.android.wrtckit.util.WRTCPermissionUtil;

/**
 * 音频通话（呼叫/邀请页）
 */
public class AudioInviteFragment extends BaseFragment {
    private TextView nameText;
    private RelativeLayout rootLayout;
    private TextView actionText;
    private Button acceptButton;
    private RelativeLayout buttonLayout;
    private Button refuseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wrtc_fragment_audio_invite, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void updateAudioMode(int mode) {

    }

    @Override
    public void setConnectionStatus(String connectionStatus) {
        // The text is stored even before the views exist, so initViews can show it later. Once the
        // label is bound, empty text hides it and any other text shows it with the status
        // background.
        this.connectionStatus = connectionStatus;
        if (null != networkStatusView) {
            if (!TextUtils.isEmpty(connectionStatus)) {
                networkStatusView.setVisibility(View.VISIBLE);
                networkStatusView.setBackgroundResource(R.drawable.wrtc_bg_connection_status);
                networkStatusView.setText(connectionStatus);
            } else {
                networkStatusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateOtherName(String otherName) {
        // Names that arrive before initViews are dropped; initViews then sets the name from
        // callCommand.
        if (nameText != null) {
            nameText.setText(otherName);
        }
    }

    private void initViews() {
        // The root must be a RelativeLayout, because it receives the blurred background below.
        rootLayout = (RelativeLayout) getView();
        ImageView avatar = (ImageView) getView().findViewById(R.id.iv_audio_invite_avatar);
        nameText = (TextView) getView().findViewById(R.id.tv_audio_invite_name);
        refuseButton = (Button) getView().findViewById(R.id.btn_refuse);
        acceptButton = (Button) getView().findViewById(R.id.btn_accept);
        buttonLayout = (RelativeLayout) getView().findViewById(R.id.rl_audio_btn);
        actionText = (TextView) getView().findViewById(R.id.tv_audio_action);


        // connection status
        networkStatusView = (TextView) getView().findViewById(R.id.invite_status);
        // Shows status text that setConnectionStatus stored before this view existed.
        if (TextUtils.isEmpty(connectionStatus)) {
            networkStatusView.setVisibility(View.GONE);
        } else {
            networkStatusView.setVisibility(View.VISIBLE);
            networkStatusView.setText(connectionStatus);
        }
        refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRTCManager.getInstance().finishCall();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once RECORD_AUDIO is granted, the label switches to connecting and audioAccept
                // runs. If it is denied, the call is ended and a toast is shown.
                WRTCPermissionUtil.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO},
                        4, new WRTCPermissionUtil.PermissionCallBack() {
                            @Override
                            public void onCheckedPermission(boolean allGranted) {
                                if (allGranted) {
                                    actionText.setText(R.string.call_connecting);
                                    WRTCManager.getInstance().audioAccept();
                                } else {
                                    WRTCManager.getInstance().finishCall();
                                    ToastUtil.showToast(R.string.toast_chat_no_permission);
                                }
                            }
                        });
            }
        });

        State currentState = WRTCManager.getInstance().getCurrentState();
        if (null != currentState) {
            callCommand = currentState.callCommand;
        }

        if (null != callCommand) {
            // This must run after networkStatusView is bound above, because updateInviteLayout
            // reads that view's layout params.
            updateInviteLayout(callCommand.isInitiator);
            // show otherName & otherAvatar
            final WRTCRoomActivity rowActivity = (WRTCRoomActivity) getActivity();
            nameText.setText(callCommand.isInitiator ? callCommand.getToName() : callCommand.getSenderName());
            // Cached bitmaps avoid a load. When only localBitmap exists, its blur is computed once
            // and stored in remoteBitmap, so AudioConnectedFragment can reuse it.
            if (rowActivity.localBitmap != null) {
                avatar.setImageBitmap(BitmapUtil.circleBitmap(rowActivity.localBitmap));
                Bitmap bitmap = rowActivity.remoteBitmap;
                if (bitmap == null) {
                    bitmap = BitmapUtil.fastBlur(rowActivity.localBitmap);
                    rowActivity.remoteBitmap = bitmap;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                } else {
                    rootLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            } else {
                int avatarSize = getResources().getDimensionPixelOffset(R.dimen.audio_avatar_size);
                String avatarUrl = WRTCEnvi.makeUpUrl(callCommand.isInitiator ? callCommand.getToAvatar() : callCommand.getSenderAvatar(), avatarSize, avatarSize);
                WRTCManager.getInstance().loadImage(avatarUrl, new ImageLoaderProvider.ImageListener() {
                    @Override
                    public void onError() {
                        // A detached fragment returns early, and on failure the bundled default
                        // avatar fills both the round image and the background.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        Bitmap defaultRemoteAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gmacs_ic_default_avatar);
                        avatar.setImageBitmap(BitmapUtil.circleBitmap(defaultRemoteAvatar));
                        Bitmap bitmap = BitmapUtil.fastBlur(defaultRemoteAvatar);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                        } else {
                            rootLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onResponse(Bitmap bitmap, boolean isFromCache) {
                        // The cast requires WRTCRoomActivity, and a detached fragment returns
                        // before anything is drawn.
                        WRTCRoomActivity activity = (WRTCRoomActivity) getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (bitmap != null) {
                            // The raw bitmap is cached as localBitmap and its blur as
                            // remoteBitmap, so later screens take the cached branch instead of
                            // loading again.
                            activity.localBitmap = bitmap;
                            avatar.setImageBitmap(BitmapUtil.circleBitmap(bitmap));
                            bitmap = BitmapUtil.fastBlur(bitmap);
                            activity.remoteBitmap = bitmap;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                rootLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
                            } else {
                                rootLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 根据是否为主叫修改邀请页面布局
     */
    private void updateInviteLayout(boolean isInitiator) {

        // This single params object goes to the refuse button in both branches.
        RelativeLayout.LayoutParams autoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLayout.setVisibility(View.VISIBLE);
        // Edits the status view's existing params in place, placing it 70% of the way down: for
        // screenHeight 1920, the top margin is 1344.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) networkStatusView.getLayoutParams();
        params.topMargin = (int) (WRTCEnvi.screenHeight * 0.7f);
        // The caller sees one centred cancel button with a waiting text; the callee gets refuse
        // and accept buttons side by side.
        if (isInitiator) { //主叫
            refuseButton.setText(R.string.inviting_cancel);
            actionText.setText(R.string.waiting_for_accepting);
            acceptButton.setVisibility(View.GONE);
            autoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            refuseButton.setLayoutParams(autoLayoutParams);
        } else { // 被叫
            refuseButton.setText(R.string.invited_refuse);
            actionText.setText(R.string.audio_chat_invited);
            acceptButton.setVisibility(View.VISIBLE);
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            // The width comes from the default display through WindowManager, not from
            // WRTCEnvi.screenWidth.
            int width = wm.getDefaultDisplay().getWidth();
            //wrap content 测量
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measuring with UNSPECIFIED specs gives the wrap-content width before layout has run.
            refuseButton.measure(widthSpec, heightSpec);
            int measuredWidth = refuseButton.getMeasuredWidth();
            // Centres refuse in the left half of the screen. For example, a width of 1080 and a
            // button of 240 give (540 - 240) / 2 = 150.
            autoLayoutParams.leftMargin = (width / 2 - measuredWidth) / 2;
            autoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            refuseButton.setLayoutParams(autoLayoutParams);

            RelativeLayout.LayoutParams autoLayoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Accept takes the same margin from the right, which centres it in the right half when
            // both buttons are equally wide.
            autoLayoutParams1.rightMargin = autoLayoutParams.leftMargin;
            autoLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            acceptButton.setLayoutParams(autoLayoutParams1);
        }
    }
}
