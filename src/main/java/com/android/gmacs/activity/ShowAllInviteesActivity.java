/*
 * Shows every invitee of an invitation in a grid and opens a contact detail screen when one is
 * tapped. initView reads the "targets" pairs from the intent, sizes the adapter by their count and
 * creates a DataFetcher. initData converts the targets with
 * InviteConfirmationActivity.userInfoToBatch and requests all their user info in one batch call.
 * The callback reaches the activity through a weak reference, and showInvitees fills the adapter
 * and sets the click listener on the UI thread.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.InviteWaitingListAdapter;
import com.android.gmacs.utils.ButtonClickUtils;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShowAllInviteesActivity extends BaseActivity {

    /**
     * Created in initView, which must therefore run before initData uses it.
     */
    private DataFetcher dataFetcher;

    private GridView gridView;
    private InviteWaitingListAdapter adapter;
    private ArrayList<Pair> targets;

    @Override
    protected void initData() {
        dataFetcher.fetchUserInfo(InviteConfirmationActivity.userInfoToBatch(targets));
    }

    @Override
    protected void initView() {
        titleBar.setTitle("全部被邀请人");
        gridView = (GridView) findViewById(R.id.waitinglist_container_all);
        targets = getIntent().getParcelableArrayListExtra("targets");
        adapter = new InviteWaitingListAdapter(getApplicationContext());
        // The adapter is sized from the target count before any user info arrives.
        adapter.updateSettings(targets.size());
        gridView.setAdapter(adapter);
        dataFetcher = new DataFetcher(clientIndex, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_activity_all_invite_members);
    }

    private void showInvitees(final List<UserInfo> invitees) {
        // The batch callback may arrive off the main thread, so adapter and listener updates are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateData(invitees);
                // The listener is installed only after data arrives, so taps before that do
                // nothing. It captures invitees, and the grid position indexes that list.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                        // Fast repeated taps on the grid are ignored, keyed on the grid's view id.
                        if (!ButtonClickUtils.isFastDoubleClick(gridView.getId())) {
                            try{
                                // The detail screen class is resolved by name at tap time; if it
                                // cannot be found, the tap is silently ignored.
                                Intent intent = new Intent(ShowAllInviteesActivity.this, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                                intent.putExtra("clientIndex", clientIndex);
                                intent.putExtra("userId", invitees.get(position).getId());
                                intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                                intent.putExtra("userSource", invitees.get(position).getSource());
                                av.getContext().startActivity(intent);
                            } catch (ClassNotFoundException e) {
                            }
                        }
                    }
                });
            }
        });
    }

    static class DataFetcher {

        int clientIndex = 0;
        /**
         * A weak reference lets the activity be collected while the request is pending; the
         * callback then finds null and does nothing.
         */
        final WeakReference<Activity> activityRef;

        DataFetcher(int clientIndex, Activity activity) {
            this.clientIndex = clientIndex;
            activityRef = new WeakReference<Activity>(activity);
        }

        void fetchUserInfo(HashSet<Pair> targets) {
            WChatClient.at(clientIndex).getContactsManager().getUserInfoBatchAsync(targets, new ContactsManager.UserInfoBatchCb() {
                @Override
                public void onGetUserInfoBatch(int code, String desc, List<UserInfo> list) {
                    // Code 0 means success. Otherwise the toast joins the code and description
                    // with no separator, so code 5 with "fail" shows "5fail".
                    if (code == 0) {
                        // The stored activity is cast to ShowAllInviteesActivity, the only type
                        // this file passes in.
                        ShowAllInviteesActivity activity = (ShowAllInviteesActivity) activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        activity.showInvitees(list);
                    } else {
                        ToastUtil.showToast(code + desc);
                    }

                }
            });
        }

    }


}
