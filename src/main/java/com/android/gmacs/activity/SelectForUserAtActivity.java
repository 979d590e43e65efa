/*
 * Lets the user pick one group member to mention and returns that pick to the caller as the
 * activity result. A tap in the list answers at once. The search bar opens a search screen for the
 * same group, started for result, and its answer is passed straight back, so both paths give the
 * caller the same extras.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.android.gmacs.R;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;

/**
 * Picks the group member to mention with "@": tapping a member (here or in the search) returns
 * name, userId, userSource and realName (group nickname, else account name).
 */
public class SelectForUserAtActivity extends BaseSelectUserMemberActivity {

    /**
     * Lets onActivityResult tell the member search's answer apart from other results.
     */
    public static final int REQUEST_CODE_SEARCH = 1025;

    @Override
    protected void initView() {
        super.initView();
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            titleView.setText(R.string.group_select_at_member);
        } else {
            titleView.setText(title);
        }
        // A tap on a member answers at once; there is no confirm step.
        confirmButton.setVisibility(View.GONE);
    }

    /**
     * Only installs the search bar listener here. The search opens only when userInfo is a Group,
     * and it gets the client index and the group's id and source.
     */
    @Override
    protected void loadMembers() {
        searchBarClickListener = new SearchBarClickListener() {
            @Override
            public void onClick() {
                if (userInfo instanceof Group) {
                    Intent intent = new Intent(SelectForUserAtActivity.this, SearchForUserAtActivity.class);
                    intent.putExtra("clientIndex", clientIndex);
                    intent.putExtra("userId", userInfo.getId());
                    intent.putExtra("userSource", userInfo.getSource());
                    startActivityForResult(intent, REQUEST_CODE_SEARCH);
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only GroupMember rows answer; a tap on any other row is ignored.
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof GroupMember)) {
            return;
        }
        GroupMember member = (GroupMember) item;
        Intent intent = new Intent();
        intent.putExtra("name", member.getNameToShow());
        intent.putExtra("userId", member.getId());
        intent.putExtra("userSource", member.getSource());
        // Example: an empty group nickname and account name "Bob" give realName "Bob", while a
        // nickname "Bobby" gives "Bobby".
        intent.putExtra("realName", TextUtils.isEmpty(member.getGroupNickName()) ? member.getName() : member.getGroupNickName());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A member picked in the search is this screen's answer too.
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    public void onTitleClick(View view) {
        // Only the cancel button is handled; it closes the screen as back does, and this method
        // sets no result.
        if (view.getId() == R.id.title_bar_cancel) {
            onBackPressed();
        }
    }
}
