/*
 * Search screen for picking a group member to @-mention: the confirm button is hidden, and a tap
 * on a result returns that member to the caller at once.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.android.gmacs.R;
import com.common.gmacs.parse.contact.GroupMember;

/**
 *
 * 搜索群成员@界面
 *
 */
public class SearchForUserAtActivity extends BaseSearchUserMemberActivity {

    @Override
    protected void initView() {
        super.initView();
        titleView.setText(R.string.group_select_at_member);
        confirmView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads searchResults directly, so the position must index that list.
        GroupMember member = searchResults.get(position);
        Intent intent = new Intent();
        intent.putExtra("name", member.getNameToShow());
        intent.putExtra("userId", member.getId());
        intent.putExtra("userSource", member.getSource());
        // Prefers the group nickname and falls back to getName when the nickname is null or empty;
        // for example, a nickname of "" yields the account name.
        intent.putExtra("realName", TextUtils.isEmpty(member.getGroupNickName()) ? member.getName() : member.getGroupNickName());
        // The result is set before onBackPressed so the caller receives it when this screen
        // closes.
        setResult(Activity.RESULT_OK, intent);
        onBackPressed();
    }

}
