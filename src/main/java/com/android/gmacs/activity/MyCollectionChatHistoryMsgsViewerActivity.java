/*
 * Shows saved chat-history messages as a read-only list, rebuilt from JSON strings passed in the
 * launching intent. initData parses each string of the "chatHistoryMsgs" extra into a Message
 * wrapped in a BatchForwardMsgItem. It then hands the items, the client index and the raw
 * "batchForwardMsgs" strings to a BatchForwardAdapter. initData writes into recyclerView, so
 * initView must already have run; onCreate only sets the layout whose views initView looks up.
 */
package com.android.gmacs.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.gmacs.R;
import com.android.gmacs.forward.adapter.BatchForwardAdapter;
import com.android.gmacs.widget.swipeRecyclerView.SwipeRecyclerView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.CardContactInfo;
import com.common.gmacs.parse.message.BatchForwardMsgItem;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionChatHistoryMsgsViewerActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private SwipeRecyclerView recyclerView;
    private BatchForwardAdapter adapter;
    /**
     * Holds one item per parsed string, in the order the strings arrive; a string that fails to
     * parse adds nothing.
     */
    private List<BatchForwardMsgItem> msgItems;

    @Override
    protected void initData() {
        setTitle("聊天记录");
        msgItems = new ArrayList<>();
        // Defaults to 0 when the extra is absent, and is stored only on file and video messages
        // below.
        long localId = getIntent().getLongExtra("collectionId",0);
        List<String> msgStrs = getIntent().getStringArrayListExtra("chatHistoryMsgs");
        ArrayList<String> jsonMsgs = getIntent().getStringArrayListExtra("batchForwardMsgs");
        // Without the message extra the method returns before any adapter is created, so the list
        // stays empty.
        if (msgStrs == null) {
            return;
        }
        for (String msgStr : msgStrs) {
            try {
                JSONObject msgJson = new JSONObject(msgStr);
                BatchForwardMsgItem msgItem = new BatchForwardMsgItem();
                Message message = new Message();
                message.setMsgContent(Message.parseMsgContent(msgJson.optString("content")));
                message.mReceiverInfo = new Message.MessageUserInfo();
                message.mReceiverInfo.mUserSource = msgJson.optInt("to_source");
                // Only file and video messages get a sender: the first client's user id and
                // source, plus the collection id as local id. Other show types keep no sender
                // info.
                if("file".equals(message.getMsgContent().getShowType())||"video".equals(message.getMsgContent().getShowType())){
                    message.mSenderInfo = new Message.MessageUserInfo();
                    message.mSenderInfo.mUserId = WChatClient.getClients().get(0).getUserId();
                    message.mSenderInfo.mUserSource = WChatClient.getClients().get(0).getSource();
                    message.mLocalId = localId;
                }
                msgItem.message = message;
                // Ids and times arrive as JSON strings and are turned into longs with
                // StringUtil.parseLong.
                message.mMsgId = StringUtil.parseLong(msgJson.optString("msg_id"));
                msgItem.message.mMsgUpdateTime = StringUtil.parseLong(msgJson.optString("create_time"));
                msgItem.avatar = msgJson.optString("sender_avatar");
                msgItem.sender_name = msgJson.optString("sender_name");
                // A contact card is attached when either tel or wechat is non-empty. Both values
                // are copied even if one is empty, and optBoolean gives false when is_uptodate is
                // missing.
                if(!TextUtils.isEmpty(msgJson.optString("tel")) || !TextUtils.isEmpty(msgJson.optString("wechat"))){
                    msgItem.cardContactInfo = new CardContactInfo();
                    msgItem.cardContactInfo.setTel(msgJson.optString("tel"));
                    msgItem.cardContactInfo.setWeChat(msgJson.optString("wechat"));
                    msgItem.cardContactInfo.setUpToDate(msgJson.optBoolean("is_uptodate"));
                }
                msgItems.add(msgItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The client index is read from the intent, defaulting to 0.
        clientIndex =getIntent().getIntExtra("clientIndex",0);
        adapter = new BatchForwardAdapter(this, msgItems, clientIndex);
        adapter.setJsonMsgs(jsonMsgs);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Disabling the refresh layout turns off the pull gesture, because the list is filled once
        // from the intent.
        refreshLayout.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_forward_msg_viewer);
    }
}
