/*
 * Shows one chat client's recent conversations in a ListView, with a search entry and a
 * connection-status bar as header rows, backed by a ListViewTalkVV and its WChatListAdapter.
 * setContentView reads the client index, initView builds the headers and registers the connection
 * listener and EventBus subscriber, and initData wires the view model, adapter and click handlers
 * using the listView that initView found. Tapping an anonymous talk while split talks are enabled
 * switches to an anonymous-talks page by posting UpdatePageEvent(1) and dropping the search
 * header, and an UpdatePageEvent(0) brings it back. Long press opens a menu whose actions go
 * through static confirm dialogs that call the recent-talk manager asynchronously, and onDestroy
 * undoes the registrations.
 */
package com.wb.college.imimpl.kit.fragment;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.conversation.business.TalkStrategy;
import com.android.gmacs.event.UpdatePageEvent;
import com.android.gmacs.event.UpdateTalkEvent;
import com.android.gmacs.fragment.BaseFragment;
import com.android.gmacs.search.view.GlobalSearchActivity;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.GmacsConfig;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.NetworkUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.GmacsHintDialog;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.IRecentTalkManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.parse.talk.TalkType;
import com.common.gmacs.utils.GLog;
import com.wb.college.imimpl.kit.activities.WChatDetailActivity;
import com.wb.college.imimpl.kit.adapter.WChatListAdapter;
import com.dortefen.wchat.logic.talk.vm.IAnonymousTalk;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vm.TalkVM;
import com.dortefen.wchat.logic.talk.vm.TalkWrapper;
import com.dortefen.wchat.logic.talk.vv.ListViewTalkVV;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatUserListFragment extends BaseFragment implements ClientManager.ConnectListener, WChatClient.DBUpgradeProgressCallback, IAnonymousTalk {
    /**
     * Picks the WChatClient through WChatClient.at everywhere in this class and is passed on to
     * the search and detail activities; it stays 0 when the fragment has no arguments.
     */
    public int clientIndex = 0;
    public ListView listView;//会话列表的listview
    public View searchEntry;
    public View connectionStatusBar;
    public TextView connectionStatusText;
    public ListViewTalkVV talkVV;
    public WChatListAdapter adapter;

    @Override
    public void setContentView() {
        layoutResId = com.wb.college.imimpl.R.layout.im_conversation_list;
        if (getArguments() != null) {
            clientIndex = getArguments().getInt("clientIndex");
        }
        // Registers the detail activity by its fully qualified class name as a plain string, so
        // renaming or moving that class needs this literal changed too.
        GmacsUiUtil.setChatClassName("com.wb.college.imimpl.kit.activities.WChatDetailActivity");
    }

    @Override
    public void initView() {
        // Without a root view nothing is inflated or registered and listView stays unset.
        if (getView() == null) {
            return;
        }

        listView = getView().findViewById(com.wb.college.imimpl.R.id.lv_conversation_list);

        // Inflated with no parent so it can be handed to addHeaderView; the same View object is
        // removed and re-added later when the page switches.
        searchEntry = LayoutInflater.from(getActivity()).inflate(R.layout.wchat_search_entry, null);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.gmacs_conversation_connection_status_header, null);
        connectionStatusText = (TextView) view.findViewById(R.id.gmacs_connection_status_text);
        connectionStatusBar = view.findViewById(R.id.connection_status_bar);
        // Both rows are headers, so list positions are offset by getHeaderViewsCount in the click
        // handlers below; here the search entry is header 0 and the status header is header 1.
        listView.addHeaderView(searchEntry);
        listView.addHeaderView(view);

        searchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GlobalSearchActivity.class);
                intent.putExtra("clientIndex", clientIndex);
                intent.putExtra("from", "conversation");
                // From Lollipop on, the search activity opens with a shared-element transition of
                // real_search_bar under the name "searchbar"; if the root view is gone or the API
                // is older, it starts without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (getView() != null) {
                        View searchBar = getView().findViewById(R.id.real_search_bar);
                        ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation(getActivity(), searchBar, "searchbar");
                        startActivity(intent, activityOptions.toBundle());
                    } else {
                        startActivity(intent);
                    }
                } else {
                    startActivity(intent);
                }
            }
        });
        // Paired with the unregistration in onDestroy so the client manager and EventBus stop
        // calling back into a destroyed fragment.
        WChatClient.at(clientIndex).getClientManager().regConnectListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void initData() {
        talkVV = new ListViewTalkVV(WChatClient.at(clientIndex));
        adapter = new WChatListAdapter(talkVV);
        listView.setAdapter(adapter);

        // Client config value defaulting to 0; only 0 passes true to talkVV.init and subscribes
        // this fragment to anonymous-talk changes further down.
        int listRole = GmacsConfig.ClientConfig.getParam("selectTalksStatus", 0);
        talkVV.init(this, listView, TalkStrategy.systemTalkTypes, listRole == 0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows return early; otherwise the header count converts the list position
                // to an item index, e.g. with both headers present position 2 is item 0, but on
                // the anonymous page only one header remains and position 1 is item 0.
                if (i < listView.getHeaderViewsCount()) {
                    return;
                }
                final ITalk iTalk = talkVV.getItem(i - listView.getHeaderViewsCount());
                if (iTalk instanceof TalkWrapper) {
                    final Talk talk = ((TalkWrapper) iTalk).getTalk();
                    if (talk == null) {
                        return;
                    }
                    // Opens the anonymous-talks page instead of a chat only when splitting is
                    // enabled, the talk is anonymous and that page is not already showing.
                    if (talkVV.enableSplitTalk() && TalkType.isAnonymousTalk(talk) && !talkVV.isStartAnonymousTalksPage()) {
                        adapter.notifyPageStatus(true);
                        EventBus.getDefault().post(new UpdatePageEvent(1));
                        // Dropping the search header changes the header count the position maths
                        // above relies on; onPageStatusChange adds it back.
                        listView.removeHeaderView(searchEntry);
                    } else {
                        // Any other wrapped talk opens the chat screen, identified by talk type,
                        // other user id and source, with focusId -1.
                        Intent chatIntent = new Intent(getActivity(), WChatDetailActivity.class);
                        chatIntent.putExtra("clientIndex", clientIndex);
                        chatIntent.putExtra("talkType", talk.mTalkType);
                        chatIntent.putExtra("userId", talk.mTalkOtherUserId);
                        chatIntent.putExtra("userSource", talk.mTalkOtherUserSource);
                        chatIntent.putExtra("focusId", -1L);
                        startActivity(chatIntent);
                    }
                } else {
                    // Items that are not TalkWrapper instances only show a one-entry list dialog
                    // here.
                    final GmacsDialog.Builder builder = new GmacsDialog.Builder(getContext(), GmacsDialog.Builder.MODE_LIST);
                    builder.setListTexts(new String[]{getString(R.string.talk_business)});
                    builder.initDialog(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        }
                    }).create().show();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, final long l) {
                // Defaults to logged in when the parameter is absent; returning false leaves the
                // long press unconsumed.
                boolean isLogin = GmacsConfig.ClientConfig.getParam("login_status", true);
                if (!isLogin) {
                    return false; // 没登录的话就不处理长按弹菜单的事件
                }
                if (i < listView.getHeaderViewsCount()) {
                    return false;
                }
                final ITalk iTalk = talkVV.getItem(i - listView.getHeaderViewsCount());
                if (iTalk instanceof TalkWrapper) {
                    final Talk talk = ((TalkWrapper) iTalk).getTalk();
                    if (talk == null) {
                        return false;
                    }
                    // Anonymous talks get no context menu.
                    if (TalkType.isAnonymousTalk(talk)) {
                        return false;
                    }
                    final GmacsDialog.Builder builder = new GmacsDialog.Builder(getContext(), GmacsDialog.Builder.MODE_LIST);
                    String silenceString = getString(com.wb.college.imimpl.R.string.im_list_no_notification);
                    // When the talk is already silent or stuck, the label gets the "取消" prefix, so
                    // one entry serves both directions and the confirm helpers flip the current
                    // flag.
                    if (talk.isSilent()) {
                        silenceString = "取消" + silenceString;
                    }
                    String stickString = getString(com.wb.college.imimpl.R.string.im_list_info_top);
                    if (talk.isStickPost()) {
                        stickString = "取消" + stickString;
                    }
                    // The mark-as-read entry appears only when there are unread messages and then
                    // takes slot 0, shifting delete, silence and stick down by one.
                    if (talk.mNoReadMsgCount > 0) {
                        builder.setListTexts(new String[]{getString(R.string.mark_as_read), getString(R.string.delete_talk), silenceString, stickString});
                    } else {
                        builder.setListTexts(new String[]{getString(R.string.delete_talk), silenceString, stickString});
                    }
                    builder.initDialog(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Repeats the unread check used to build the list, so a tapped index
                            // maps to the right action: with 3 unread, index 1 is delete; with 0
                            // unread, index 1 is silence.
                            if (talk.mNoReadMsgCount > 0) {
                                if (i == 0) { // 忽略未读信息
                                    // The recent-talk manager is looked up per talk through its
                                    // mShopParams, here and in each confirm helper.
                                    final IRecentTalkManager recentTalkManager = WChatClient.at(clientIndex).getRecentTalkManager(talk.mShopParams);
                                    recentTalkManager.ackTalkShow(talk.mTalkOtherUserId, talk.mTalkOtherUserSource);
                                } else if (i == 1) { // 删除会话
                                    showDeleteConfirm(ChatUserListFragment.this, talk);
                                } else if (i == 2) { // 免打扰
                                    showSilenceConfirm(ChatUserListFragment.this, talk);
                                } else if (i == 3) { // 置顶
                                    showStickConfirm(ChatUserListFragment.this, talk);
                                }
                            } else {
                                if (i == 0) { // 删除会话
                                    showDeleteConfirm(ChatUserListFragment.this, talk);
                                } else if (i == 1) { // 免打扰
                                    showSilenceConfirm(ChatUserListFragment.this, talk);
                                } else if (i == 2) { // 置顶
                                    showStickConfirm(ChatUserListFragment.this, talk);
                                }
                            }
                            // The menu closes after any choice; the confirm dialogs opened above
                            // are separate windows and stay up.
                            builder.dismiss();
                        }

                    }).create().show();
                    return true;
                } else {
                    // A non-wrapper item is removed from the list through the view model in a
                    // one-element set, and the callback's message is shown as a toast whatever the
                    // error code.
                    HashSet<ITalk> talks = new HashSet<>(1);
                    talks.add(iTalk);
                    talkVV.removeTalksFromTalkList(talks,new TalkVM.RemoteTalksCallBack(){
                        @Override
                        public void done(int errorCode, String message) {
                            ToastUtil.showToast(message);
                        }
                    });
                }
                return false;
            }
        });
        // Reads the current status once so the bar is right before the first connectStatusChanged
        // callback arrives.
        updateConnectionStatus(WChatClient.at(clientIndex).getClientManager()
                .getConnectionStatus());
        if (listRole == 0) {
            talkVV.addAnonymousTalksChange(this);
        }
    }

    /**
     * Static helper that reaches the client through the given fragment's clientIndex; the delete
     * runs only after the user confirms.
     */
    public static void showDeleteConfirm(final ChatUserListFragment fragment, final Talk talk) {
        final GmacsHintDialog dialog = new GmacsHintDialog(fragment.getContext(), GmacsHintDialog.ButtonMode.ALL, "确定删除该会话？");
        dialog.show();
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IRecentTalkManager recentTalkManager = WChatClient.at(fragment.clientIndex).getRecentTalkManager(talk.mShopParams);
                // No completion callback is passed, so this method gives no success or failure
                // feedback.
                recentTalkManager.deleteTalkByIdAsync(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, null);
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the hint text with an optional "取消" so it matches the current state, and on confirm
     * requests the opposite of talk.isSilent().
     */
    public static void showSilenceConfirm(final ChatUserListFragment fragment, final Talk talk) {
        StringBuilder hintString = new StringBuilder();
        hintString.append("确定");
        if (talk.isSilent()) {
            hintString.append("取消");
        }
        hintString.append("免打扰该会话?");

        final GmacsHintDialog dialog = new GmacsHintDialog(fragment.getContext(), GmacsHintDialog.ButtonMode.ALL, hintString.toString());
        dialog.show();
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IRecentTalkManager recentTalkManager = WChatClient.at(fragment.clientIndex).getRecentTalkManager(talk.mShopParams);
                // The result is handled inside runOnUiThread because the toast and adapter refresh
                // must run on the main thread; status 0 counts as success, anything else shows
                // errorMsg.
                recentTalkManager.setSilenceAsync(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, !talk.isSilent(), new ClientManager.CallBack() {
                    @Override
                    public void done(final int status, final String errorMsg) {
                        ExecutorUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (status == 0) {
                                    ToastUtil.showToast("设置成功");
                                    fragment.adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.showToast(errorMsg);
                                }
                            }
                        });
                    }
                });
                dialog.dismiss();
            }
        });
    }

    /**
     * Mirrors showSilenceConfirm for pinning, but requireNonNull throws if the fragment has no
     * context, and a failure shows a fixed message instead of errorMsg.
     */
    public static void showStickConfirm(final ChatUserListFragment fragment, final Talk talk) {
        StringBuilder hintString = new StringBuilder();
        hintString.append("确定");
        if (talk.isStickPost()) {
            hintString.append("取消");
        }
        hintString.append("置顶该会话?");

        final GmacsHintDialog dialog = new GmacsHintDialog(Objects.requireNonNull(fragment.getContext()), GmacsHintDialog.ButtonMode.ALL, hintString.toString());
        dialog.show();
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IRecentTalkManager recentTalkManager = WChatClient.at(fragment.clientIndex).getRecentTalkManager(talk.mShopParams);
                recentTalkManager.setTopAsync(talk.mTalkOtherUserId, talk.mTalkOtherUserSource, !talk.isStickPost(), new ClientManager.CallBack() {
                    @Override
                    public void done(final int status, final String errorMsg) {
                        ExecutorUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (status == 0) {
                                    ToastUtil.showToast("设置成功");
                                    fragment.adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtil.showToast("设置失败");
                                }
                            }
                        });

                    }
                });
                dialog.dismiss();
            }
        });
    }

    /**
     * Maps a connection status code to the bar: 1 and 2 show the connecting text, 3 hides the bar,
     * 4 shows the kicked-off text, and any other value shows either the disconnected text or the
     * network-unavailable text depending on NetworkUtil.
     */
    public void updateConnectionStatus(int status) {
        boolean needShow = true;
        switch (status) {
            case 1:
            case 2:
                connectionStatusText.setText(R.string.connection_status_connecting);
                break;
            case 3:
                needShow = false;
                break;
            case 4:
                connectionStatusText.setText(R.string.connection_status_kickedoff);
                break;
            default:
                if (NetworkUtil.isNetworkAvailable()) {
                    connectionStatusText.setText(R.string.connection_status_disconnected);
                    // Each disconnected update with network available registers again for DB
                    // upgrade progress, after which onProgress may replace this text with a
                    // percentage; onDestroy unregisters.
                    WChatClient.at(clientIndex).registerDBUpgradeProgress(this);
                } else {
                    connectionStatusText.setText(R.string.network_unavailable);
                }
                break;
        }

        if (needShow) {
            connectionStatusBar.setVisibility(View.VISIBLE);
        } else {
            connectionStatusBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void connectionTokenInvalid(String errorMessage) {

    }

    @Override
    public void connectStatusChanged(final int status) {
        // Ignores status changes once the activity is gone or finishing, so no UI work is queued
        // for a dead screen.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The callback thread is not assumed to be the main one, so the bar update and list
        // refresh are posted to it.
        ExecutorUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateConnectionStatus(status);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onProgress(final int percent) {
        // Progress can arrive before initView has created the text view.
        if (connectionStatusText == null) {
            return;
        }
        connectionStatusText.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the posted runnable because the fragment may detach between
                // posting and running, and getContext would then be null.
                if (connectionStatusText == null || getContext() == null) {
                    return;
                }
                connectionStatusText.setText(getContext().getString(R.string.db_update_progress, percent));
            }
        });
    }

    @Override
    public void onAnonymousTalkChange(List<ITalk> anonymousTalks) {
        // When the last anonymous talk disappears while its page is open, posting status 0 returns
        // to the main page through onPageStatusChange.
        if (anonymousTalks.isEmpty() && talkVV.isStartAnonymousTalksPage()) {
            EventBus.getDefault().post(new UpdatePageEvent(0));
        }
    }

    public void scrollToNextUnreadTalk() {
        // talkVV exists only after initData, so calls made earlier do nothing.
        if (talkVV != null)
            talkVV.scrollToNextUnreadTalk();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WChatClient.at(clientIndex).getClientManager().unRegConnectListener(this);
        WChatClient.at(clientIndex).unregisterDBUpgradeProgress(this);
        EventBus.getDefault().unregister(this);
        // Unregistration mirrors initView and initData, so each registration made there has its
        // counterpart here.
        talkVV.removeAnonymousTalksChange(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateTalk(UpdateTalkEvent event) {
        WChatClient client = WChatClient.at(clientIndex);
        // Events for another client index are logged and dropped; equals compares this fragment's
        // client with the event's.
        if (client == null || event == null || event.getClient() == null || !client.equals(event.getClient())) {
            GLog.d(TAG, "onUpdateTalk: This client is null or this event is null or this event not belong this client!");
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageStatusChange(UpdatePageEvent event) {
        // Only status 0 is handled here because the tap handler already changed the page for
        // status 1; addHeaderView appends, so the restored search entry now sits after the status
        // header rather than before it.
        if (event.getStatus() == 0) {
            adapter.notifyPageStatus(false);
            listView.addHeaderView(searchEntry);
        }
    }
}
