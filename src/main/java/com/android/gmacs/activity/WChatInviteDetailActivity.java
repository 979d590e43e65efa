/*
 * Shows a group-chat invitation and lets the user join the group. initData reads the intent and
 * either shows only the failure panel or fills the header. In the QR-code case the header uses the
 * group fields from the intent. Otherwise it asks ContactLogic for the latest group info, which
 * onGetGroupInfo applies when a matching GetUserInfoEvent arrives. The confirm button either
 * applies by QR code or accepts the invite, and onJoinGroupResult then opens the group chat or
 * reports the failure. Both subscribers drop events for any other WChatClient, so client must be
 * set and the activity registered on EventBus before results can be applied.
 */
package com.android.gmacs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.event.GetUserInfoEvent;
import com.android.gmacs.event.JoinGroupEvent;
import com.android.gmacs.logic.ContactLogic;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.utils.GLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WChatInviteDetailActivity extends BaseActivity implements View.OnClickListener {
	private NetworkImageView avatarView;
	private TextView nameView;
	private TextView numbersView;
	private TextView inviteDesView;
	private Button confirmButton;
	private RelativeLayout joinFailedContainer;
	private TextView joinFailedText;
	private ImageView backButton;
	private View groupMessageView;
	private View inviteOptionView;

	private String groupId;
	private int groupSource;
	private String inviteId;
	/**
	 * Zero, the default when the extra is absent, means the invitation is usable. Any other value
	 * makes initData show only the failure panel with errorMessage.
	 */
	private int errorCode;
	private String errorMessage;

	/**
	 * A non-empty qrcodeId selects the QR-code path in both initData and onClick. Otherwise the
	 * invite is accepted by inviteId.
	 */
	private String qrcodeId;
	WChatClient client;
	ContactLogic contactLogic;

	@Override
	protected void initData() {
		Intent intent = getIntent();
		String[] memberAvatars = intent.getStringArrayExtra("members_avatar");
		String memberName = intent.getStringExtra("members_name");
		boolean sendBySelf = intent.getBooleanExtra("sendBySelf", false);
		groupId = intent.getStringExtra("groupId");
		groupSource = intent.getIntExtra("groupSource", 0);
		inviteId = intent.getStringExtra("inviteId");
		qrcodeId = intent.getStringExtra("qrcodeId");
		errorCode = intent.getIntExtra("errorCode", 0);
		errorMessage = intent.getStringExtra("errorMessage");
		// Falls back to 3 when the extra is absent, so the count line reads "3人".
		int groupNumber = intent.getIntExtra("group_number", 3);
		String groupName = intent.getStringExtra("group_name");
		String groupAvatar = intent.getStringExtra("group_avatar");

		// The failure branch skips all header setup and any group lookup.
		if (errorCode != 0) {
			showJoinFailed(errorMessage);
		} else {
			avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
					.setErrorImageResId(R.drawable.gmacs_ic_default_avatar).setImageUrls(memberAvatars);
			nameView.setText(memberName);
			groupMessageView.setVisibility(View.VISIBLE);
			inviteOptionView.setVisibility(View.VISIBLE);
			joinFailedContainer.setVisibility(View.GONE);
			// The user who sent the invite gets no confirm button, only the sent notice. The group
			// info is still fetched so the header shows current data.
			if (sendBySelf) {
				confirmButton.setVisibility(View.GONE);
				inviteDesView.setText("该邀请已发送");
				inviteDesView.setTextColor(getResources().getColor(R.color.light_blue));
				fetchLatestUserInfo();
			} else {
				confirmButton.setVisibility(View.VISIBLE);
				inviteDesView.setText("确认加入群聊");
				inviteDesView.setTextColor(getResources().getColor(R.color.group_invite_detail_number));
				// contactLogic is used here and in fetchLatestUserInfo, so it must be assigned in
				// onCreate before initData runs.
				if (!TextUtils.isEmpty(qrcodeId)) {
					// Invitation by QR code: show the group info passed in the intent
					if (!TextUtils.isEmpty(groupAvatar)) {
						// Replaces the member avatars set above whenever the intent carries a
						// group avatar.
						avatarView.setImageUrl(groupAvatar);
					} else {
						avatarView.setImageUrls(memberAvatars);
					}
					if (!TextUtils.isEmpty(groupName)) {
						nameView.setText(groupName);
					} else {
						nameView.setText(memberName);
					}
					// For example, group_number 12 is shown as "12人".
					numbersView.setText(groupNumber + "人");
				} else {
					// The answer comes back through onGetGroupInfo, which overwrites the avatar,
					// name and count.
					fetchLatestUserInfo();
				}
			}
		}

	}

	@Override
	protected void initView() {
		backButton = titleBarView.findViewById(R.id.back_btn);
		avatarView = this.findViewById(R.id.avatar);
		nameView = this.findViewById(R.id.name);
		numbersView = this.findViewById(R.id.numbers);
		inviteDesView = this.findViewById(R.id.invite_des);
		confirmButton = this.findViewById(R.id.confirm_btn);
		joinFailedContainer = this.findViewById(R.id.join_group_failed_container);
		joinFailedText = this.findViewById(R.id.join_group_failed_text);
		groupMessageView = findViewById(R.id.group_message);
		inviteOptionView = findViewById(R.id.invite_option);
		confirmButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The confirm button's action depends on the same qrcodeId test that initData uses.
		if (R.id.confirm_btn == v.getId()) {
			if (!TextUtils.isEmpty(qrcodeId)) {
				applyJoinGroup();
			} else {
				acceptJoinGroup();
			}
		} else if (R.id.back_btn == v.getId()) {
			onBackPressed();
		}
	}

	private void applyJoinGroup() {
		// The outcome is handled in onJoinGroupResult, in the branch for events that carry a QR
		// code id.
		contactLogic.applyJoinGroup(groupId, groupSource, qrcodeId);
	}

	private void acceptJoinGroup() {
		// The outcome is handled in onJoinGroupResult, in the branch for events that carry an
		// invite id.
		contactLogic.acceptJoinGroup(groupId, groupSource, inviteId);
	}

	private void fetchLatestUserInfo() {
		contactLogic.getLatestUserInfo(groupId, groupSource);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client chosen by clientIndex is the one that event handlers compare against, so
		// events from other clients are ignored.
		client = WChatClient.at(clientIndex);
		contactLogic = new ContactLogic(client);
		// Registration is undone in onDestroy. Without that call, the bus would keep delivering
		// events to a destroyed activity.
		EventBus.getDefault().register(this);
		setTitleBarLayout(R.layout.wchat_invite_detail_title);
		setContentView(R.layout.wchat_activity_invite_detail);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetGroupInfo(GetUserInfoEvent event) {
		if (event == null || client == null || event.getClient() == null || !client.equals(event.getClient())) {
			GLog.d(TAG, "onGetGroupInfo: This client is null or this event is null or this event not belong this client!");
			return;
		}
		// Only a Group result for this activity's group and source is used; anything else is
		// ignored.
		if (!(event.getUserInfo() instanceof Group)) {
			return;
		}
		Group userInfo = (Group) event.getUserInfo();
		// Matching both id and source keeps a lookup for another group, or for the same id from
		// another source, from changing this header.
		if (!TextUtils.equals(groupId, userInfo.getId()) || groupSource != userInfo.getSource()) {
			return;
		}
		// Empty avatar or name leave the values set in initData in place. The member count is
		// always replaced.
		if (!TextUtils.isEmpty(userInfo.getAvatar())) {
			avatarView.setImageUrl(userInfo.getAvatar());
		}
		if (!TextUtils.isEmpty(userInfo.getName())) {
			nameView.setText(userInfo.getName());
		}
		numbersView.setText(userInfo.getCurrentCount() + "人");

	}

	/**
	 * Opens the group conversation and closes this page. If no intent can be built, the page stays
	 * open.
	 */
	private void openGroupChat() {
		Intent intent = GmacsUiUtil.createToChatActivity(this, clientIndex, Gmacs.TalkType.TALKTYPE_GROUP.getValue(), groupId,
				groupSource);
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

	private void openGroupChatAndReturn() {
		Intent intent = GmacsUiUtil.createToChatActivity(this, clientIndex, Gmacs.TalkType.TALKTYPE_GROUP.getValue(), groupId,
				groupSource);
		if (intent != null) {
			// This is the only difference from openGroupChat.
			intent.putExtra("back_group", true);
			startActivity(intent);
			finish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onJoinGroupResult(JoinGroupEvent event) {
		if (event == null || client == null || event.getClient() == null || !client.equals(event.getClient())) {
			GLog.d(TAG, "onJoinGroupResult: This client is null or this event is null or this event not belong this client!");
			return;
		}

		// QR-code results: 0 opens the chat, 44008 opens it with back_group set, and every other
		// code shows the failure panel.
		if (!TextUtils.isEmpty(event.getQrCodeId())) {
			if (event.getErrorCode() == 0) {
				openGroupChat();
			} else if (44008 == event.getErrorCode()) {
				openGroupChatAndReturn();
			} else {
				showJoinFailed(event.getErrorMessage());
			}
		} else if (!TextUtils.isEmpty(event.getInviteId())) {
			if (event.getErrorCode() == 0) {
				openGroupChat();
			} else if (44008 == event.getErrorCode()) {
				openGroupChatAndReturn();
			} else if (44023 == event.getErrorCode()) {
				showJoinFailed(event.getErrorMessage());
			} else {
				ToastUtil.showToast("errorCode=" + event.getErrorCode() + " errorMessage=" + event.getErrorMessage());
			}
		}
	}

	private void showJoinFailed(String errorMessage) {
		// Hides both the group header and the confirm area, so the page shows only the message.
		groupMessageView.setVisibility(View.GONE);
		inviteOptionView.setVisibility(View.GONE);
		joinFailedContainer.setVisibility(View.VISIBLE);
		joinFailedText.setText(errorMessage);
	}
}
