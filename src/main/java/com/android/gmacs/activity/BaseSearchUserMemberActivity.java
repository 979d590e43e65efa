/*
 * Base screen for searching the members of a group and acting on a tapped result. refreshView
 * copies the group's members and removes the current user. It then sorts the list by pinyin order.
 * Each text change in the search box refills searchResults from that list and hands it to the
 * adapter. Subclasses supply onItemClick and can use the title and confirm views that initView
 * looks up.
 */
package com.android.gmacs.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.GroupMemberAdapter;
import com.android.gmacs.utils.GmacsUtils;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;
import com.common.gmacs.utils.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseSearchUserMemberActivity extends UserInfoBaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    protected TextView titleView;
    protected TextView confirmView;
    protected EditText searchEditText;
    protected ListView resultListView;
    protected GroupMemberAdapter memberAdapter;
    protected ImageView clearAllView;
    /**
     * members holds the sorted full list, minus the current user. searchResults is the filtered
     * subset shown in the list.
     */
    protected List<GroupMember> members = new ArrayList<GroupMember>();
    protected List<GroupMember> searchResults = new ArrayList<GroupMember>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(false);
        setTitleBarLayout(R.layout.wchat_handle_group_from_contacts_title_bar);
        setContentView(R.layout.gmacs_activity_global_search);
    }

    /**
     * Stops after the first match, so at most one entry is removed. The loop walks
     * group.getMembers(), and members was filled from those same objects, so remove can find the
     * entry.
     */
    private void removeSelfFromMembers(Group group) {
        for (GroupMember member : group.getMembers()) {
            if (WChatClient.at(clientIndex).isSelf(member.getId(), member.getSource())) {
                members.remove(member);
                return;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (searchEditText == null) {
            return;
        }
        // Each change clears the earlier results and searches again from the full list, so results
        // never build up across keystrokes.
        String keyword = searchEditText.getText().toString().trim();
        searchResults.clear();
        // An empty or whitespace-only keyword hides the clear button and refreshes the adapter
        // without running a search.
        if (TextUtils.isEmpty(keyword)) {
            clearAllView.setVisibility(View.GONE);
            memberAdapter.notifyDataSetChanged();
        } else {
            clearAllView.setVisibility(View.VISIBLE);
            searchMembers(keyword);
        }
    }

    @Override
    protected void initView() {
        titleView = (TextView) titleBarView.findViewById(R.id.tv_title);
        confirmView = (TextView) titleBarView.findViewById(R.id.title_bar_confirm);
        confirmView.setEnabled(false);
        View cancelView = titleBarView.findViewById(R.id.title_bar_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchEditText = (EditText) findViewById(R.id.et_search_bar);
        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard only for the search action with non-empty text. It returns
                // true in every case, so every editor action is consumed here.
                if (!TextUtils.isEmpty(searchEditText.getText().toString().trim()) && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    GmacsUtils.hideSoftInputMethod(v);
                }
                return true;
            }
        });
        resultListView = (ListView) findViewById(R.id.detail_search_result);
        memberAdapter = new GroupMemberAdapter(this);
        resultListView.setAdapter(memberAdapter);
        resultListView.setOnItemClickListener(this);
        clearAllView = (ImageView) findViewById(R.id.iv_clear_all);
        clearAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText(null) also fires afterTextChanged, which clears the results again
                // through the empty-keyword branch.
                searchEditText.setText(null);
                searchResults.clear();
                memberAdapter.notifyDataSetChanged();
                // Restores the disabled look of the confirm button, but only when that button is
                // shown.
                if (confirmView.getVisibility() == View.VISIBLE) {
                    confirmView.setEnabled(false);
                    confirmView.setBackgroundResource(R.drawable.wchat_bg_rounded_button_deactivated);
                    confirmView.setTextColor(Color.parseColor("#40000000"));
                }
            }
        });
        findViewById(R.id.iv_search_cancel).setVisibility(View.GONE);
        findViewById(R.id.search_function_divider).setVisibility(View.GONE);
    }


    @Override
    protected void refreshView() {
        // Only a Group rebuilds the list. The list is cleared first so that repeated refreshes do
        // not add the same members twice.
        if (userInfo instanceof Group) {
            if (members.size() > 0) {
                members.clear();
            }
            members.addAll(((Group) userInfo).getMembers());
            removeSelfFromMembers(((Group)userInfo));
            // Sorting happens after the current user is removed, so the displayed order covers
            // only the other members.
            Collections.sort(members, new PinyinComparator());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    // Matches remark name, then group nickname, then user name, each by text or spelling.
    private void searchMembers(String keyword) {
        // Only the keyword and the plain names are lower-cased; the spelling fields are compared
        // as they are stored. For example, typing "Zh" searches for "zh" and matches a name such
        // as "Zhang".
        keyword = keyword.toLowerCase();

        // Because of the else-if chain, each member is added at most once, and results keep the
        // pinyin order of members. A member whose remark name is set but does not match still
        // falls through to the nickname and name checks.
        for (int i = 0; i < members.size(); i++) {
            GroupMember member = members.get(i);
            if (!TextUtils.isEmpty(member.getRemarkName())
                    && (member.getRemarkName().toLowerCase().contains(keyword) || member.getRemarkSpell().contains(keyword))) {
                searchResults.add(member);
            } else if (!TextUtils.isEmpty(member.getGroupNickName())
                    && (member.getGroupNickName().toLowerCase().contains(keyword) || member.getGroupNickNameSpell().contains(keyword))) {
                searchResults.add(member);
            } else if (!TextUtils.isEmpty(member.getName())
                    && (member.getName().toLowerCase().contains(keyword) || member.getNameSpell().contains(keyword))) {
                searchResults.add(member);
            }
        }
        // The adapter receives the same list object every time, so later clears of searchResults
        // use this same instance.
        memberAdapter.setGroupMemberList(searchResults);
    }


    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
