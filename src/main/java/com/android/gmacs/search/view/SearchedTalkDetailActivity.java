/*
 * Shows the messages of one conversation that match a search keyword, lets the user edit the
 * keyword, and opens the chat at a tapped message. A caller hands over the session and keyword
 * through static fields via start. initView looks up the views and adds the loading header and
 * footer; initData then takes the pending session, adds the session header, builds the adapter
 * over the messages list and creates a SearchTalkPresenter. The presenter reports results through
 * a callback that replaces messages and restores the scroll spot. Scrolling to either end asks it
 * for more pages, and while loadingTop or loadingBottom is set no new page load starts.
 */
package com.android.gmacs.search.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.chat.view.widget.LoadMoreFooter;
import com.android.gmacs.chat.view.widget.LoadMoreHeader;
import com.android.gmacs.search.model.SearchedMessage;
import com.android.gmacs.search.model.SearchedSession;
import com.android.gmacs.search.presenter.SearchTalkPresenter;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.talk.Talk;
import com.common.gmacs.utils.GLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, item taps, text edits and list scrolling; onClick tells the
 * clicked views apart by id.
 */
public class SearchedTalkDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, AbsListView.OnScrollListener {
    public static void start(Context context, String keyword,
                             SearchedSession session) {
        // The session and keyword travel in static fields rather than in the Intent; initData
        // takes the session once and then clears it, and onDestroy hands it on to the activity
        // recreated after a configuration change.
        pendingSession = session;
        searchKeyword = keyword;
        context.startActivity(new Intent(context, SearchedTalkDetailActivity.class));
    }


    /**
     * Same hand-off as the overload above, plus the client index as an Intent extra named
     * clientIndex; the other overload adds no extra.
     */
    public static void start(int clientIndex, Context context, String keyword,
                             SearchedSession session) {
        pendingSession = session;
        searchKeyword = keyword;
        Intent intent = new Intent(context, SearchedTalkDetailActivity.class);
        intent.putExtra("clientIndex", clientIndex);
        context.startActivity(intent);
    }

    private LoadMoreFooter loadMoreFooter;
    /**
     * Set when a page load is requested and cleared when results arrive in showSearchedMessage;
     * isLoading reads both flags to block overlapping loads.
     */
    private boolean loadingBottom = false;
    private boolean loadingTop = false;
    private LoadMoreHeader loadMoreHeader;

    private SearchedSession session;
    private ListView resultListView;
    private TextView titleView;
    private EditText searchInput;
    private ImageView clearButton;
    private SearchTalkDetailAdapter adapter;
    /**
     * Handed to the adapter once and then refilled in place rather than replaced, so the list the
     * adapter was given always holds the current results.
     */
    private ArrayList<SearchedMessage> messages = new ArrayList<>();
    /**
     * Static so start can set it before the activity exists; afterTextChanged overwrites it with
     * the trimmed input on each edit.
     */
    private static String searchKeyword;

    private SearchTalkPresenter presenter;
    /**
     * Set by start, then taken and nulled by initData.
     */
    public static SearchedSession pendingSession;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar(true);
        setBackEnabled(true);
        setContentView(R.layout.wchat_search_talk_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static hand-off so the session and keyword are not held after the screen
        // closes; a configuration change keeps them for the recreated screen.
        pendingSession = isChangingConfigurations() ? session : null;
        searchKeyword = isChangingConfigurations() ? searchKeyword : null;
    }

    @Override
    protected void initData() {
        // Without a pending session no header, adapter, watcher or presenter is set up, so the
        // scroll handlers return early and edits start no search.
        if (pendingSession != null) {
            session = pendingSession;
            pendingSession = null;
            // This is a second header after loadMoreHeader from initView, so getHeaderViewsCount
            // is 2 from here on and every list position is shifted by that count.
            resultListView.addHeaderView(createHeaderView());
            resultListView.setOnItemClickListener(this);
            searchInput.setText(searchKeyword);
            searchInput.setSelection(searchKeyword.length());
            clearButton.setVisibility(searchKeyword.length() > 0 ? View.VISIBLE : View.GONE);
            clearButton.setOnClickListener(this);
            titleView.setText(session.getTitle());
            resultListView.requestFocus();
            // The watcher is added after setText, so filling in the starting keyword does not fire
            // afterTextChanged and start a second search.
            searchInput.addTextChangedListener(this);
            adapter = new SearchTalkDetailAdapter(this, messages, searchKeyword);
            resultListView.setAdapter(adapter);
            // presenter请求数据
            presenter = new SearchTalkPresenter(WChatClient.at(clientIndex), this, session, searchKeyword, new SearchTalkPresenter.ISearchTalkView() {
                @Override
                public void updateSearchedMessage() {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void showSearchedMessage(final List<SearchedMessage> messageList, final boolean clearList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            GLog.e(logTag, "数据加载完毕 ===");
                            boolean refreshTop = false;
                            int index = -1;
                            int top = Integer.MIN_VALUE;
                            if (!clearList) {// 非首次加载,将之前的位置保存下来
                                // Example with two headers: first visible position 5 gives
                                // firstIndex 3. If that message's localId is now at index 7 and
                                // its row top is -20, the list is set to position 9 at offset -20.
                                // A negative firstIndex means a header is still on screen, so
                                // index 0 is used.
                                int firstIndex = resultListView.getFirstVisiblePosition() - resultListView.getHeaderViewsCount();
                                index = firstIndex < 0 ? 0 : firstIndex;
                                if (index < messages.size()) {
                                    SearchedMessage cachedMessage = messages.get(index);
                                    Message msg = cachedMessage.getMessage();
                                    if (msg != null) {
                                        int newIndex = -1;
                                        // 按localId查找之前可见的消息在新列表中的位置
                                        for (int i = 0; i < messageList.size(); i++) {
                                            SearchedMessage message = messageList.get(i);
                                            if (msg.mLocalId == message.getMessage().mLocalId) {
                                                newIndex = i;
                                                break;
                                            }
                                        }
                                        // If the message is not in the new list, index is -1 and
                                        // the scroll position is left as it is.
                                        index = newIndex;
                                        if (index >= 0) {
                                            // Children are counted from the first visible
                                            // position, so with firstIndex -1 the child at 1 is
                                            // the first message row; with no header visible child
                                            // 0 is.
                                            View allVisibleView = resultListView.getChildAt(firstIndex < 0 ? -firstIndex : 0);
                                            if (allVisibleView != null) {
                                                top = allVisibleView.getTop();
                                            }
                                        }
                                    }
                                }
                            } else {
                                refreshTop = true;
                            }
                            // The callback's list becomes the whole content, not an addition to
                            // what was shown before.
                            messages.clear();
                            if (messageList != null) {
                                messages.addAll(messageList);
                            }
                            adapter.notifyWithKeyword(searchKeyword);
                            if (loadingBottom) {
                                loadingBottom = false;
                                loadMoreFooter.hide();
                                GLog.e(logTag, "隐藏动画 footer");
                            }
                            if (loadingTop) {
                                loadingTop = false;
                            }
                            if (refreshTop) {
                                resultListView.setSelectionFromTop(0, 0);
                            } else {
                                if (index >= 0 && top != Integer.MIN_VALUE) {
                                    resultListView.setSelectionFromTop(index + resultListView.getHeaderViewsCount(), top);
                                }
                            }
                            // Stopped on every result, also after a bottom load or fresh search
                            // where the header was not started.
                            loadMoreHeader.stop();
                            updateEmptyView();
                        }
                    });
                }
            });
            presenter.getMessage();
        }
    }

    @Override
    protected void initView() {
        resultListView = (ListView) findViewById(R.id.detail_search_result);
        loadMoreHeader = new LoadMoreHeader(this);
        loadMoreFooter = new LoadMoreFooter(this);
        // loadMoreHeader sits at position 0, above the session header that initData adds.
        resultListView.addHeaderView(loadMoreHeader);
        resultListView.addFooterView(loadMoreFooter);
        titleView = (TextView) findViewById(R.id.talk_group_name);
        searchInput = (EditText) findViewById(R.id.et_search_bar);
        clearButton = (ImageView) findViewById(R.id.iv_clear_all);
        emptyView = (TextView) findViewById(R.id.empty_view);
        findViewById(R.id.search_back).setOnClickListener(this);
        findViewById(R.id.tv_search_cancel).setOnClickListener(this);
        // Always returns true, so every editor action is consumed; the keyboard is hidden only for
        // the search action with non-blank text, as the search itself already ran from
        // afterTextChanged.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                if (!TextUtils.isEmpty(searchInput.getText().toString().trim())
                        && keyCode == EditorInfo.IME_ACTION_SEARCH) {
                    GmacsUtils.hideSoftInputMethod(v);
                }
                return true;
            }
        });
        // Returns false so the list still gets the touch and scrolls; the keyboard just closes on
        // contact.
        resultListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GmacsUtils.hideSoftInputMethod(v);
                return false;
            }
        });
        resultListView.setOnScrollListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.search_back || id == R.id.tv_search_cancel) {
            onBackPressed();
        } else if (id == R.id.iv_clear_all) {
            // Clearing goes through afterTextChanged, which hides this button and passes an empty
            // keyword to presenter.search.
            searchInput.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (searchInput != null) {// 数据初始化时出现才执行此代码
            // The trimmed text is both stored and searched, so leading or trailing spaces never
            // reach the presenter.
            String keyword = searchInput.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            searchKeyword = keyword;
            if (presenter != null) {
                presenter.search(keyword);
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on the two headers or the footer fall outside 0 to size-1 after the shift and are
        // ignored.
        position = position - resultListView.getHeaderViewsCount();
        if (position >= 0 && position < messages.size()) {
            SearchedMessage message = messages.get(position);
            GLog.e(logTag, "local id ==" + message.getMessage().mLocalId);
            com.common.gmacs.parse.message.Message msg = message.getMessage();
            Talk talk = session.getSearchedTalk().getTalk();
            // Opens the chat for the session's talk, passing its type, other user id, source and
            // shop params together with the tapped message's localId.
            startActivity(GmacsUiUtil.createToChatActivity(this, clientIndex,
                    talk.mTalkType, talk.mTalkOtherUserId, talk.mTalkOtherUserSource,
                    talk.mShopParams, msg.mLocalId));
        }
    }


    private View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(R.layout.wchat_search_talk_header, null);
        NetworkImageView avatar = (NetworkImageView) view.findViewById(R.id.iv_avatar);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        // Groups fall back to the URL list from getAvatarUrls when there is no single URL; the
        // group icon serves as placeholder and error image, while one-to-one talks use the default
        // avatar with a single URL.
        if (session.isGroup()) {
            if (!TextUtils.isEmpty(session.getAvatarUrl())) {
                avatar.setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setErrorImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setImageUrl(session.getAvatarUrl());
            } else {
                avatar.setDefaultImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setErrorImageResId(R.drawable.gmacs_ic_groups_entry)
                        .setImageUrls(session.getAvatarUrls());
            }
        } else {
            avatar.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setErrorImageResId(R.drawable.gmacs_ic_default_avatar)
                    .setImageUrl(session.getAvatarUrl());
        }
        title.setText(getString(R.string.wchat_searched_talk_detail_title, session.getTitle()));
        return view;
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll can fire before initData has built these, and after a missing session they stay
        // null.
        if (adapter == null || presenter == null) {
            return;
        }
        int lastVisibleIndex = resultListView.getLastVisiblePosition() - resultListView.getHeaderViewsCount();
        int count = adapter.getCount();
        if (!isLoading() && presenter.hasBottomMessage()) {
            // Fires when the last message row is visible: lastVisibleIndex counts from the first
            // message, so with an adapter count of 10 it must be 9. The > 0 check means a list
            // with one item never asks for more below.
            if (lastVisibleIndex > 0 && lastVisibleIndex == count - 1) {
                loadingBottom = true;
                loadMoreFooter.show();
                GLog.e(logTag, "滚动到底部 ");
                presenter.loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (presenter == null) {
            return;
        }
        if (!isLoading() && presenter.hasTopMessage()) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // With two headers this holds while position 0, 1 or 2 is first on screen once
                // scrolling stops, so a header or the first message is at the top.
                if (resultListView.getFirstVisiblePosition() <= resultListView.getHeaderViewsCount()) {
                    loadingTop = true;
                    loadMoreHeader.start(null);
                    presenter.loadPre();
                    GLog.e(logTag, "滚动到顶部 ");
                }
            }
        }
    }

    private boolean isLoading() {
        return loadingTop || loadingBottom;
    }

    private void updateEmptyView() {
        String keyword = searchInput.getText().toString().trim();
        // Shown only when there are no results and the input is non-blank; an empty input with no
        // results leaves the view hidden.
        if (messages.size() == 0 && !TextUtils.isEmpty(keyword)) {
            String message = getString(R.string.talk_message_search_not_found, keyword);
            // The keyword is located in the formatted text and coloured there; start 4 with a
            // keyword of length 3 gives end 7, covering exactly its characters.
            int start = message.indexOf(keyword);
            int end = start + keyword.length();
            String color = "#14c2f4";// 关键词颜色
            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            emptyView.setText(builder);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
