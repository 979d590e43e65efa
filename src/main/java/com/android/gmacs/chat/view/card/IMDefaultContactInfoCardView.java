/*
 * Shows a contact card for the chat peer with phone and WeChat rows that stay hidden until the
 * user expands the card. Binding looks the details up through ContactsManager by the message's
 * check code; expanding reveals them and records the expanded state per message id in a shared
 * map, so a rebound view keeps it. Calling and copying work only when the fetched CardContactInfo
 * reports it is up to date; otherwise a hint row lets the user request fresh details. Click
 * handling goes through this view's onClick, registered on four children.
 */
package com.android.gmacs.chat.view.card;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.NetworkUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.GmacsHintDialog;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMDefaultContactInfoMsg;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.utils.GLog;

import java.util.ArrayList;

public class IMDefaultContactInfoCardView extends IMMessageView {

	private static final String TAG = IMDefaultContactInfoCardView.class.getSimpleName();
	private TextView nameText;
	private TextView phoneText;
	private TextView wechatText;
	private TextView expandText;
	private TextView hintText;
	private TextView copyWechatText;
	private TextView callPhoneText;
	private NetworkImageView headImage;
	private View divider;
	private LinearLayout phoneLayout;
	private LinearLayout wechatLayout;
	private LinearLayout hintLayout;
	/**
	 * Latest details fetched for the bound message, or passed to the four-argument setDataForView;
	 * null until one of those supplies it, which makes the expand, copy and call taps do nothing.
	 */
	private CardContactInfo contactInfo;


	@Override
	protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
		return getLongClickActions(imMessage);
	}

	@Override
	public View initView(LayoutInflater inflater, ViewGroup parent, int imageLength) {
		if (sentBySelf) {
			view = inflater.inflate(R.layout.gmacs_default_contact_info_card_right, parent, false);
		} else {
			view = inflater.inflate(R.layout.gmacs_default_contact_info_card_left, parent, false);
		}
		// Forces the card's width to imageLength with wrap-content height, so the parent must be a
		// LinearLayout for these params to take effect.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageLength, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);
		nameText = (TextView) view.findViewById(R.id.tv_default_contact_name);
		phoneText = (TextView) view.findViewById(R.id.tv_default_contact_phone);
		wechatText = (TextView) view.findViewById(R.id.tv_default_contact_wxchat);
		expandText = (TextView) view.findViewById(R.id.tv_default_contact_click);
		hintText = (TextView) view.findViewById(R.id.tv_default_contact_hint);
		copyWechatText = (TextView) view.findViewById(R.id.tv_default_contact_copy_wxchat);
		callPhoneText = (TextView) view.findViewById(R.id.tv_default_contact_call_phone);
		phoneLayout = (LinearLayout) view.findViewById(R.id.ll_default_contact_phone_layout);
		wechatLayout = (LinearLayout) view.findViewById(R.id.ll_default_contact_wxchat_layout);
		hintLayout = (LinearLayout) view.findViewById(R.id.ll_default_contact_hint_layout);
		headImage = (NetworkImageView) view.findViewById(R.id.niv_default_contact_head);
		divider = view.findViewById(R.id.default_contact_line);
		registerClickListeners();
		return view;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Expanding shows the rows, asks the chat to make room for the grown item, and stores
		// contactInfo under the message id so later setDataForView calls open the card already
		// expanded.
		if (view.getId() == R.id.tv_default_contact_click) {
			if (contactInfo != null) {
				// 点击展开联系方式，刷新界面
				refreshContactInfo(contactInfo);
				if (chat != null) {
					chat.itemExpandShowFull(getPosition(), 40);
				}
				getDefaultContactExpandData().put(imMessage.message.mMsgId, contactInfo);
			}
		} else if (view.getId() == R.id.tv_default_contact_copy_wxchat) {
			if (contactInfo != null && contactInfo.isUpToDate()) {
				ClipboardManager clipboardManager = (ClipboardManager) this.view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// Surrounding whitespace is trimmed from the WeChat id before it is copied.
				ClipData clip = ClipData.newPlainText("WChat", contactInfo.getWeChat().trim());
				clipboardManager.setPrimaryClip(clip);
				ToastUtil.showToast("复制成功");
			}
		} else if (view.getId() == R.id.tv_default_contact_call_phone) {
			if (contactInfo != null && contactInfo.isUpToDate()) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactInfo.getTel()));
				this.view.getContext().startActivity(intent);
			}
		} else if (view.getId() == R.id.tv_default_contact_hint) {
			// 获取最新联系方式
			if (chat == null) {
				GLog.e(TAG, "Requesting the newest contact card info is failed due to the chatVV is null.");
				return;
			}
			if (!NetworkUtil.isNetworkAvailable()) {
				ToastUtil.showToast("请检查网络连接");
				return;
			}
			TalkOtherPair imPair = new TalkOtherPair(chat.getOtherId(), chat.getOtherSource(), chat.getShopParams());
			// Only failures are handled here: a dialog appears when errorCode is nonzero and
			// errorMsg is not empty, while success does not touch this view.
			chat.getWChatClient().getContactsManager().requestContactCardInfo(imPair, new ClientManager.CallBack() {
				@Override
				public void done(int errorCode, String errorMsg) {
					// 获取最新联系方式失败CallBack
					if (errorCode != 0 && !TextUtils.isEmpty(errorMsg)) {
						final GmacsHintDialog gmacsDialog = new GmacsHintDialog(IMDefaultContactInfoCardView.this.view.getContext(), GmacsHintDialog.ButtonMode.ONLY_RIGHT, errorMsg);
						gmacsDialog.show();
						gmacsDialog.setConfirmListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								gmacsDialog.dismiss();
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void setDataForView(IMMessage data) {
		super.setDataForView(data);
		final IMDefaultContactInfoMsg contactInfoMsg = (IMDefaultContactInfoMsg) data;
		// A missing network only shows a toast; the lookup below is still attempted.
		if (!NetworkUtil.isNetworkAvailable()) {
			ToastUtil.showToast("请检查网络连接");
		}
		// 通过checkCode glance联系方式
		if (contactInfoMsg != null) {
			final TalkOtherPair imPair = new TalkOtherPair(chat.getOtherId(), chat.getOtherSource(), chat.getShopParams());
			chat.getWChatClient().getContactsManager().glanceCardContactInfo(contactInfoMsg.getCheckCode(), imPair, new ContactsManager.CardContactInfoCb() {
				@Override
				public void onCardContactInfo(int resultCode, String errorMsg, CardContactInfo cardContactInfo) {
					// Views are reused for other messages, so a reply arriving after a rebind
					// would belong to another message; it is dropped unless the view still holds
					// the same message object.
					if (imMessage != contactInfoMsg) {
						return;
					}
					if (resultCode == 0 && cardContactInfo != null) {
						// A successful lookup sets the texts but does not change row visibility,
						// which stays governed by the expanded state applied below.
						contactInfo = cardContactInfo;
						phoneText.setText(cardContactInfo.getTel());
						wechatText.setText(cardContactInfo.getWeChat());
					} else {
						GLog.e("IMDefaultContactInfoCardView", "glanceCardContactInfo CardContactInfo is NullPoint");
					}
				}
			});
		} else {
			GLog.e("IMDefaultContactInfoCardView", "setDataForView IMDefaultContactInfoMsg is NullPoint");
		}
		// 根据展开的状态改变 view
		refreshContactInfo(getDefaultContactExpandData().get(Long.valueOf(data.message.mMsgId)));

		if (chat.getOtherUserInfo() != null) {
			nameText.setText(chat.getOtherUserInfo().getNameToShow());
			headImage.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar).setErrorImageResId
					(R.drawable.gmacs_ic_default_avatar).setImageUrl(ImageUtil.makeUpUrl(chat.getOtherUserInfo()
					.getAvatar(), NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
		}
	}

	private void registerClickListeners() {
		callPhoneText.setOnClickListener(this);
		copyWechatText.setOnClickListener(this);
		expandText.setOnClickListener(this);
		hintText.setOnClickListener(this);
	}

	/**
	 * Null collapses the card to the expand entry alone. Otherwise each row shows only when its
	 * value is not empty, the divider only when both are, and the hint row and muted action colors
	 * appear when the info is not up to date; with both values empty, the expand entry stays
	 * visible with an empty-contact note instead.
	 */
	private void refreshContactInfo(CardContactInfo cardContactInfo) {
		// 卡片内容为空时只显示展开入口
		if (cardContactInfo != null) {
			phoneLayout.setVisibility(!TextUtils.isEmpty(cardContactInfo.getTel()) ? View.VISIBLE : View.GONE);
			wechatLayout.setVisibility(!TextUtils.isEmpty(cardContactInfo.getWeChat()) ? View.VISIBLE : View.GONE);
			divider.setVisibility((!TextUtils.isEmpty(cardContactInfo.getTel()) && !TextUtils.isEmpty(cardContactInfo.getWeChat())) ? View.VISIBLE : View
					.GONE);
			hintLayout.setVisibility(cardContactInfo.isUpToDate() ? View.GONE : View.VISIBLE);
			callPhoneText.setTextColor(cardContactInfo.isUpToDate() ? Color.parseColor("#3478F6") : Color.parseColor("#ADB1C6"));
			copyWechatText.setTextColor(cardContactInfo.isUpToDate() ? Color.parseColor("#3478F6") : Color.parseColor("#ADB1C6"));
			if (TextUtils.isEmpty(cardContactInfo.getTel()) && TextUtils.isEmpty(cardContactInfo.getWeChat())) {
				expandText.setVisibility(View.VISIBLE);
				expandText.setText("联系方式为空");
			} else {
				expandText.setVisibility(View.GONE);
			}
		} else {
			phoneLayout.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
			hintLayout.setVisibility(View.GONE);
			wechatLayout.setVisibility(View.GONE);
			expandText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds with caller-supplied details, name and avatar URL, with no lookup and no change to row
	 * visibility; contactInfo must not be null because its getters are called directly.
	 */
	public void setDataForView(IMMessage data, CardContactInfo contactInfo, String name, String imageUrl) {
		super.setDataForView(data);
		IMDefaultContactInfoMsg contactInfoMsg = (IMDefaultContactInfoMsg) data;
		this.contactInfo = contactInfo;
		phoneText.setText(contactInfo.getTel());
		wechatText.setText(contactInfo.getWeChat());
		nameText.setText(name);
		headImage.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar).setErrorImageResId
				(R.drawable.gmacs_ic_default_avatar).setImageUrl(ImageUtil.makeUpUrl(imageUrl, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE));
	}
}
