/*
 * Abstract base screen for picking members of a group: subclasses supply loadMembers, which
 * initData calls after super.initData, and onItemClick. When userInfo is a Group, refreshView
 * copies its members into the shared members list, drops the entry for the current client's own
 * account, sorts the list by pinyin, hands it to the adapter and builds the side letter index from
 * it. The list carries two header views, a search bar and a spacer, so list positions and indexes
 * into members differ by getHeaderViewsCount. Touching a letter in the index scrolls the list to
 * the first member whose matching text has that letter.
 */
package com.android.gmacs.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.GroupMemberAdapter;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.FastLetterIndexView;
import com.android.gmacs.widget.PinnedHeaderListView;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.utils.PinyinComparator;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseSelectUserMemberActivity extends UserInfoBaseActivity
        implements AdapterView.OnItemClickListener{

    protected TextView confirmButton;
    protected PinnedHeaderListView memberListView;

    /**
     * Shared by refreshView, the letter-touch listener and onDestroy; onDestroy sets it to null,
     * so it holds data only until the screen is destroyed.
     */
    protected List<GroupMember> members = new ArrayList<GroupMember>();
    protected GroupMemberAdapter memberAdapter;
    protected FastLetterIndexView letterIndexView;
    protected TextView toastView;
    protected LinearLayout headerSpacerLayout;
    /**
     * Null by default, so tapping the search field does nothing until a subclass assigns a
     * listener.
     */
    protected SearchBarClickListener searchBarClickListener = null;
    protected TextView titleView;

    public interface SearchBarClickListener {
        void onClick();
    }

    /**
     * Walks the group's own member list rather than members, finds the first entry whose id and
     * source the client reports as its own account, removes that object from members, and stops at
     * that first match.
     */
    private void removeSelf(Group group) {
        for (GroupMember groupMember : group.getMembers()) {
            if (WChatClient.at(clientIndex).isSelf(groupMember.getId(), groupMember.getSource())) {
                members.remove(groupMember);
                break;
            }
        }
    }

    @Override
    protected void initData() {
        super.initData();
        loadMembers();
    }

    @Override
    protected void initView() {
        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        confirmButton = (TextView)rootView.findViewById(R.id.title_bar_confirm);
        confirmButton.setEnabled(false);

        memberListView = (PinnedHeaderListView) findViewById(R.id.pinnedheaderlistview_contacts);
        //搜索框
        LinearLayout searchBarLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.gmacs_contact_search_layout, memberListView, false);
        final EditText searchEd = (EditText) searchBarLayout.findViewById(R.id.search_content);
        // With focus disabled the field cannot take typed input, so a tap only fires the click
        // listener below.
        searchEd.setFocusable(false);
        searchEd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchBarClickListener != null) {
                    searchBarClickListener.onClick();
                }
            }
        });
        // Both headers sit above the adapter rows, so every adapter index is shifted by
        // getHeaderViewsCount in the scroll and letter handlers.
        memberListView.addHeaderView(searchBarLayout);

        headerSpacerLayout = new LinearLayout(this);
        memberListView.addHeaderView(headerSpacerLayout);

        letterIndexView = (FastLetterIndexView) findViewById(R.id.fastLetterIndexView);
        toastView = (TextView) findViewById(R.id.tv_toast_index);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        memberListView.setPinnedHeaderView(layoutInflater.inflate(
                R.layout.gmacs_item_list_alphabet_separator, memberListView, false));
        memberListView.setEnabledPinnedHeaderDynamicAlphaEffect(true);
        memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (memberListView != null) {
                    // firstVisibleItem counts header views, so subtracting them gives an adapter
                    // position; with two headers and firstVisibleItem 5 this passes 3, and the
                    // value is negative while a header is on screen.
                    memberListView.onPinnedHeaderScroll(firstVisibleItem - memberListView.getHeaderViewsCount());
                }
            }
        });
        memberListView.setOnItemClickListener(this);
        memberAdapter = new GroupMemberAdapter(this);
        memberListView.setAdapter(memberAdapter);
        letterIndexView.setOnTouchLetterListener(new FastLetterIndexView.OnTouchLetterListener() {
            @Override
            public void onTouchLetter(MotionEvent event, int index, String letter) {
                // DOWN shows the letter bubble, and UP or CANCEL hides it only after 500 ms, so it
                // still counts as visible on release and still takes that letter.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        toastView.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        toastView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toastView.setVisibility(View.GONE);
                            }
                        }, 500);
                        break;
                    default:
                        break;
                }
                if (toastView.getVisibility() == View.VISIBLE) {
                    toastView.setText(letter);
                }
                // Linear scan in sorted order, so the first match is the topmost row for that
                // letter; a match at i = 4 with two headers calls setSelection(6), and if nothing
                // matches the list stays where it is.
                for (int i = 0; i < members.size(); i++) {
                    GroupMember member = members.get(i);
                    // Picks the text used for letter matching: remark spell, else "#"+remark name,
                    // else group nickname spell, else "#"+group nickname, else compare spell, else
                    // "#"+name.
                    String name = "";
                    if (!TextUtils.isEmpty(member.getRemarkName())) {
                        if (!TextUtils.isEmpty(member.getRemarkSpell())) {
                            name = member.getRemarkSpell();
                        } else {
                            name = "#" + member.getRemarkName();
                        }
                    } else if (!TextUtils.isEmpty(member.getGroupNickName())) {
                        if (!TextUtils.isEmpty(member.getGroupNickNameSpell())) {
                            name = member.getGroupNickNameSpell();
                        } else {
                            name = "#" + member.getGroupNickName();
                        }
                    } else if (!TextUtils.isEmpty(member.getSpellToCompare())) {
                        name = member.getSpellToCompare();
                    } else {
                        name = "#" + member.getName();
                    }
                    // Matching ignores case, so a lowercase spell still matches an uppercase index
                    // letter.
                    if (StringUtil.getAlpha(name).equalsIgnoreCase(letter)) {
                        memberListView.setSelection(i + memberListView.getHeaderViewsCount());
                        break;
                    }
                }

            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(false);
        setTitleBarLayout(R.layout.wchat_handle_group_from_contacts_title_bar);
        setContentView(R.layout.wchat_activity_select_group_member);

    }


    @Override
    protected void onDestroy() {
        // Emptied and released here so later code cannot reach the member list after the screen is
        // destroyed.
        members.clear();
        members = null;
        super.onDestroy();
    }

    @Override
    protected void refreshView() {
        if (userInfo instanceof Group) {
            // Clearing first keeps repeated refreshView calls from stacking copies of the same
            // members.
            if (members.size() > 0) {
                members.clear();
            }
            List<GroupMember> result = ((Group) userInfo).getMembers();
            members.addAll(result);
            // Runs after addAll so the removal finds the current account among the freshly added
            // entries.
            removeSelf((Group) userInfo);

            // Sorting before both the adapter update and the index loop is what makes each
            // letter's members adjacent.
            Collections.sort(members, new PinyinComparator());

            memberAdapter.setGroupMemberList(members);

            ArrayList<String> indexList = new ArrayList<String>();
            String lastIndex = "";
            // Only consecutive repeats are collapsed: first letters A, A, B, B, C give [A, B, C],
            // so a letter appears once only when the sort has put all its members together.
            for (GroupMember member : members) {
                String index = StringUtil.getFirstLetter(member.getSpellToCompare());
                if (!lastIndex.equals(index)) {
                    indexList.add(index);
                    lastIndex = index;
                }
            }
            // Caps the index height at the screen height minus the height of rootView.
            letterIndexView.setMaxDisplayHeight(UIKitEnvi.screenHeight - rootView.getHeight());
            letterIndexView.setLetter(indexList);
        }
    }

    /**
     * 抽象函数：加载成员数据。具体实现在各自的Activity实现
     */
    protected abstract void loadMembers();

    /**
     * Position i counts the two header views, so an implementation must subtract
     * getHeaderViewsCount before indexing members.
     */
    @Override
    public abstract void onItemClick(AdapterView<?> adapterView, View view, int i, long l);
}
