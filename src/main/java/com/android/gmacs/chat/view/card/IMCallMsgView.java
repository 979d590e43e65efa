/*
 * Renders a chat bubble for an audio, video or other call record and lets a tap on it start a new
 * call to the same peer. initView picks the left or right layout, builds the extend payload once
 * and wires the tap handler; setDataForView then fills icon and text from the message's callType
 * and finalState. The click handler reads the IMMessage bound by setDataForView, so it relies on
 * setDataForView having run first. Call type 5 is shown in the bubble but never starts a call.
 */
package com.android.gmacs.chat.view.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageLogic;
import com.android.gmacs.chat.view.MsgLongClickAction;
import com.android.gmacs.logic.CommandLogic;
import com.android.gmacs.logic.WRTCExtendWrapper;
import com.android.gmacs.utils.UIKitEnvi;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMCallMsg;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.StringUtil;
import com.dortefen.android.wrtckit.command.WRTCCallCommand;

import java.util.ArrayList;

/**
 * 音视频聊天IM消息
 */

public class IMCallMsgView extends IMMessageView {
	/**
	 * callType value marking a VR call: such bubbles use VR-specific texts and are excluded from
	 * redialing on tap.
	 */
	public static final int VR_CALL_TYPE = 5;
	private ImageView callIcon;
	private TextView callText;
	/**
	 * Serialized WRTCExtendWrapper built once in initView and handed to every call command created
	 * by this view, except the mixed-audio default, which gets null.
	 */
	private String extendData;

	@Override
	protected ArrayList<MsgLongClickAction> getLongClickActionArray() {
		ArrayList<MsgLongClickAction> list = new ArrayList<MsgLongClickAction>();
		list.add(new MsgLongClickAction("删除", Integer.valueOf(R.drawable.wchat_icon_msg_long_click_delete)));
		list.add(new MsgLongClickAction("多选",
				Integer.valueOf(R.drawable.wchat_icon_msg_long_click_multiselect)));
		return list;
	}

	/**
	 * Inflates the right-side layout for own messages and the left-side one otherwise; both must
	 * contain tv_msg_call and iv_call.
	 */
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup parent, int imageLength) {
		if (sentBySelf) {
			this.view = inflater.inflate(R.layout.gmacs_adapter_msg_content_right_call, parent, false);
		} else {
			this.view = inflater.inflate(R.layout.gmacs_adapter_msg_content_left_call, parent, false);
		}
		callText = (TextView) view.findViewById(R.id.tv_msg_call);
		callIcon = (ImageView) view.findViewById(R.id.iv_call);

		// extend
		String source = String.valueOf(chat.getWChatClient().getSource());
		String tradeLine = UIKitEnvi.appContext.getString(R.string.app_name);

		WRTCExtendWrapper extendWrapper = new WRTCExtendWrapper();
		extendWrapper.setId(source);
		extendWrapper.setCateid(source);
		extendWrapper.setRootcateid(source);
		extendWrapper.setRole(tradeLine);
		extendWrapper.setTitle(tradeLine);
		extendWrapper.setScene(tradeLine);
		extendWrapper.setUrl(tradeLine);
		extendData = extendWrapper.extend();

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// VR通话类型不发起呼叫
				if (((IMCallMsg) IMCallMsgView.this.imMessage).callType == VR_CALL_TYPE) {
					return;
				}

				// For a received call record still at play status 0, tapping marks it 1 in memory
				// and persists it by local id, so the update happens at most once per record.
				if (!IMCallMsgView.this.sentBySelf) {
					if (IMCallMsgView.this.imMessage.message.getMsgPlayStatus() == 0) {
						IMCallMsgView.this.imMessage.message.setMsgPlayStatus(1);
						Message msg = IMCallMsgView.this.imMessage.message;

						Message.MessageUserInfo toUserInfo = msg.getTalkOtherUserInfo();

						MessageLogic messageLogic = new MessageLogic(IMCallMsgView.this.chat.getWChatClient());
						messageLogic.updatePlayStatusByLocalId(toUserInfo.mUserId, toUserInfo.mUserSource,
								msg.mLocalId, 1, IMCallMsgView.this.chat.getShopParams());
					}
				}
				String toImId = IMCallMsgView.this.chat.getOtherId();
				int toSource = IMCallMsgView.this.chat.getOtherSource();
				String fromImId = IMCallMsgView.this.chat.getSelfId();
				int fromSource = IMCallMsgView.this.chat.getSelfSource();
				String toGroupId = IMCallMsgView.this.chat.getShopParams().getShopId();
				int toGrouSource = IMCallMsgView.this.chat.getShopParams().getShopSource();
				UserInfo callUserInfo = IMCallMsgView.this.chat.getOtherUserInfo();
				String avatar = null;
				String nickName = null;
				if (callUserInfo != null) {
					avatar = callUserInfo.avatar;
					nickName = callUserInfo.getNameToShow();
				}
				WRTCCallCommand command;
				// Types 1 and 2 send the group id and source, type 3 does not, and any other type
				// (such as 4) falls through to the mixed-audio command with a null extend. Type 5
				// never gets here because of the early return.
				switch (((IMCallMsg) IMCallMsgView.this.imMessage).callType) {
					case 1:
						command = WRTCCallCommand.getInitiatorCallCommand("audio",
								fromImId, fromSource, toImId, toSource, toGroupId, toGrouSource, avatar, nickName,
								extendData);
						break;
					case 2:
						command = WRTCCallCommand.getInitiatorCallCommand("video",
								fromImId, fromSource, toImId, toSource, toGroupId, toGrouSource, avatar, nickName,
								extendData);
						break;
					case 3:
						command = WRTCCallCommand.getInitiatorCallCommand("freecall",
								fromImId, fromSource, toImId, toSource, avatar, nickName,
								extendData);
						break;
					default:
						command = WRTCCallCommand.getInitiatorMixedAudioCallCommand(fromImId, fromSource, toImId,
								toSource, avatar, nickName, null);
				}
				// Hands the command to CommandLogic together with the client's IM token and device
				// id; the call screen is started with the application context, not the view's.
				CommandLogic.startCall(chat.getWChatClient().getIMToken(),
						chat.getWChatClient().getDeviceId(),
						UIKitEnvi.appContext,
						command);
			}
		});

		return view;
	}

	@Override
	public void setDataForView(final IMMessage data) {
		super.setDataForView(data);
		IMCallMsg callMsg = (IMCallMsg) this.imMessage;
		// Own records only choose an icon and a text and leave the text color unchanged; a
		// finalState outside 0, 1, 2, 3, 5 and 6 leaves callText as it already was.
		if (callMsg.message.isSentBySelf) {
			boolean isVealCall = callMsg.callType == VR_CALL_TYPE;
			if (callMsg.callType == 1) {
				callIcon.setImageResource(R.drawable.gmacs_talk_item_audio_call);
			} else if (callMsg.callType == 2) {
				callIcon.setImageResource(R.drawable.gmacs_talk_item_video_call);
			} else {
				callIcon.setImageResource(R.drawable.gmacs_talk_item_ip_call);
			}
			switch (callMsg.finalState) {
				case 0:
					callText.setText(R.string.finalState_self_cancel);
					break;
				case 1:
					callText.setText(R.string.finalState_other_refuse);
					break;
				case 2:
					// Types 3 and 4 get the IP-call wording for no answer; type 5 falls in the
					// else branch with the ordinary wording.
					if (callMsg.callType == 3 || callMsg.callType == 4) {
						callText.setText(R.string.finalState_other_ip_call_no_answer);
					} else {
						callText.setText(R.string.finalState_other_no_answer);
					}
					break;
				case 3:
					// With duration in seconds, StringUtil.secondsToClockTime formats it and the
					// VR or normal template wraps it; for a VR call the icon above is the IP-call
					// one.
					callText.setText(isVealCall ? callText.getContext().getString(R.string.finalState_self_vr_chat_time,
							StringUtil.secondsToClockTime(callMsg.durationInSeconds))
							: callText.getContext().getString(R.string.finalState_self_chat_time,
							StringUtil.secondsToClockTime(callMsg.durationInSeconds)));
					break;
				case 5:
					callText.setText(isVealCall ? "对方忙" : callText.getContext().getString(R.string.finalState_other_busy));
					break;
				case 6:
					callText.setText(R.string.finalState_other_fail);
					break;
			}
		} else {
			// Received records: finalState 0, 2, 5 and 6 all count as missed and use missed icons
			// and the highlight color, while 1 (refused) and 3 (talked) use the normal icons and
			// black text.
			switch (callMsg.finalState) {
				case 0:
				case 2:
				case 5:
				case 6:
					if (callMsg.callType == 1) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_audio_missed);
					} else if (callMsg.callType == 2) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_video_missed);
					} else if (callMsg.callType == 3 || callMsg.callType == 4) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_ip_call_missed);
					} else if (callMsg.callType == 5) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_audio_missed);
						callText.setText(callMsg.finalState == 2 || callMsg.finalState == 5 ? "未接听" : "对方已取消");
						callText.setTextColor(0xfff43d32);
						break;
					}
					// Reached for types 1 to 4 and for unknown types, which keep whatever icon was
					// there before and still get the generic missed text.
					callText.setText(R.string.finalState_other_missed_call);
					callText.setTextColor(0xfff43d32);
					break;
				case 1:
					if (callMsg.callType == 1) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_audio_call);
					} else if (callMsg.callType == 2) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_video_call);
					} else {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_ip_call);
					}
					callText.setText(R.string.finalState_self_refuse);
					callText.setTextColor(0xff000000);
					break;
				case 3:
					if (callMsg.callType == 1) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_audio_call);
					} else if (callMsg.callType == 2) {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_video_call);
					} else {
						callIcon.setImageResource(R.drawable.gmacs_talk_item_ip_call);
					}
					// Type 5 reaches the else branch above and gets the IP-call icon, while its
					// text uses the VR duration template.
					if (callMsg.callType == VR_CALL_TYPE) {
						callText.setText(callText.getContext().getString(R.string.finalState_self_vr_chat_time,
								StringUtil.secondsToClockTime(callMsg.durationInSeconds)));
					} else {
						callText.setText(callText.getContext().getString(R.string.finalState_self_chat_time,
								StringUtil.secondsToClockTime(callMsg.durationInSeconds)));
					}

					callText.setTextColor(0xff000000);
					break;
			}
		}
	}
}
