/*
 * Shows a group-invitation confirmation screen. It reads the invite identifiers, the reason, the
 * inviter and the invitee list from the launching Intent, then fetches user info for the inviter
 * and for the invitees through DataFetcher. Results return asynchronously and are pushed into the
 * header views and a grid sized from the container's measured dimensions. initData writes into
 * views and uses dataFetcher, both created in initView, so initView must run first. The confirm
 * button sends the master confirmation and closes the screen on success.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.adapter.InviteWaitingListAdapter;
import com.android.gmacs.utils.ButtonClickUtils;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.Gmacs;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.UserInfo;
import com.common.gmacs.parse.pair.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InviteConfirmationActivity extends BaseActivity {

    /**
     * Created in initView. It holds this activity only weakly, so server callbacks that arrive
     * after the activity is collected do nothing.
     */
    private DataFetcher dataFetcher;

    /**
     * The invite identifiers below are read from the Intent in initData and passed unchanged to
     * confirmInvite.
     */
    private String inviteId;
    private long msgId;
    private String groupId;
    private int groupSource;

    private GridView waitingListView;
    private InviteWaitingListAdapter waitingListAdapter;
    /**
     * Invitees from the Intent. The grid's column count and the invite-count text use its size,
     * and it is forwarded whole to ShowAllInviteesActivity.
     */
    private ArrayList<Pair> targets;

    private LinearLayout inviteesContainer;

    private NetworkImageView avatarView;
    private TextView nicknameView;
    private TextView inviteCountView;
    private TextView inviteReasonView;

    /**
     * Rebuilds each entry as a new Pair carrying only userId and userSource, collected into the
     * set type that the batch user-info lookup takes.
     */
    public static HashSet<Pair> userInfoToBatch(ArrayList<Pair> info) {
        HashSet<Pair> con = new HashSet<Pair>();
        for (int i = 0; i < info.size(); i++) {
            con.add(new Pair(info.get(i).userId, info.get(i).userSource));
        }
        return con;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmacs_activity_invite_confirmation);
    }

    @Override
    protected void initView() {
        dataFetcher = new DataFetcher(clientIndex, this);

        titleBar.setTitle("群聊邀请");

        avatarView = (NetworkImageView) findViewById(R.id.iv_avatar);
        avatarView.setDefaultImageResId(R.drawable.gmacs_ic_default_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        TextView agreeBtn = (TextView) findViewById(R.id.btn_confirm_invite);

        inviteCountView = (TextView) findViewById(R.id.tv_invite_count);
        inviteReasonView = (TextView) findViewById(R.id.tv_invite_reason);
        inviteReasonView.setMovementMethod(ScrollingMovementMethod.getInstance());

        waitingListView = (GridView) findViewById(R.id.waitinglist_container);
        waitingListAdapter = new InviteWaitingListAdapter(getApplicationContext());

        // The grid setup is posted through the grid view, so it runs after the current pass
        // instead of inline. By then inviteesContainer, assigned below, is set and the container
        // has a measured size to compute columns from; targets must already be filled by initData.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With fewer invitees than columns that fit, use one column per invitee.
                        // For example, a 360dp container fits (360-46)/61 = 5 columns; 3 invitees
                        // give 3 columns.
                        if (targets.size() < calcColumnCount(inviteesContainer.getMeasuredWidth())) {
                            waitingListView.setNumColumns(targets.size());
                        } else {
                            waitingListView.setNumColumns(calcColumnCount(inviteesContainer.getMeasuredWidth()));
                        }
                        // Gives the adapter the total invitee count and the number of cells that
                        // fit, so it can cap what it shows.
                        waitingListAdapter.updateSettings(targets.size(), calcMaxDisplayCount(inviteesContainer.getMeasuredWidth(), inviteesContainer.getMeasuredHeight()));
                        waitingListView.setAdapter(waitingListAdapter);
                    }
                });
            }
        });

        inviteesContainer = (LinearLayout) findViewById(R.id.invitees_continer);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataFetcher.confirmInvite(groupId, groupSource, inviteId, msgId);
            }
        });
    }

    @Override
    protected void initData() {
        // msgId and groupSource fall back to 0 when the extra is absent.
        inviteId = getIntent().getStringExtra("inviteId");
        msgId = getIntent().getLongExtra("msgId", 0);
        groupId = getIntent().getStringExtra("groupId");
        groupSource = getIntent().getIntExtra("groupSource", 0);
        final String inviteReason = getIntent().getStringExtra("inviteReason");
        Pair master = getIntent().getParcelableExtra("operator");
        targets = getIntent().getParcelableArrayListExtra("targets");
        inviteCountView.setText("邀请" + targets.size() + "位朋友加入群聊");
        // An empty reason hides the reason view; otherwise it is shown wrapped in quotes.
        if (inviteReason.equals("")) {
            inviteReasonView.setVisibility(View.GONE);
        } else {
            inviteReasonView.setText("\"" + inviteReason + "\"");
        }

        dataFetcher.fetchUserInfo(master.userId, master.userSource);
        dataFetcher.fetchUserInfoBatch(userInfoToBatch(targets));
    }

    /**
     * Converts to dp, reserves 74dp, and counts whole 96dp rows by integer division: a 300dp
     * container gives (300-74)/96 = 2 rows.
     */
    private int calcRowCount(int measuredHeight) {
        return (pxToDp(measuredHeight) - 74) / 96;
    }

    /**
     * Subtracts 23dp padding on each side and counts whole 61dp columns: 360dp gives 314/61 = 5.
     */
    private int calcColumnCount(int measuredWidth) {
        return (pxToDp(measuredWidth) - 23 * 2) / 61;
    }

    /**
     * Multiplies columns by rows, for example 5 × 2 = 10 cells. When no full row fits, the product
     * is 0: it falls back to a single row and limits the reason text to two lines to give the grid
     * room.
     */
    private int calcMaxDisplayCount(int measuredWidth, int measuredHeight) {
        int maxCount = calcColumnCount(measuredWidth) * calcRowCount(measuredHeight);
        if (maxCount == 0) {
            inviteReasonView.setMaxLines(2);
            return calcColumnCount(measuredWidth);
        }
        return maxCount;
    }

    /**
     * Divides by the screen density and rounds half up: 1080px at density 3.0 gives 360dp.
     */
    private int pxToDp(float px) {
        final float scale = UIKitEnvi.density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Runs the view updates on the UI thread whichever thread the fetch callback arrives on.
     */
    private void showUserInfo(final UserInfo user) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                avatarView.setImageUrl(user.getAvatar());
                nicknameView.setText(user.getName());
            }
        });
    }

    /**
     * Hands the loaded users to the adapter and installs the click handling. The work is posted
     * through the grid, like the layout setup in initView.
     */
    private void showWaitingList(final List<UserInfo> users) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitingListView.post(new Runnable() {
                    @Override
                    public void run() {
                        waitingListAdapter.updateData(users);
                        waitingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if(ButtonClickUtils.isFastDoubleClick(waitingListView.getId())) {
                                    return;
                                }
                                // The last displayable cell, index max-1 (9 when 10 fit), acts as
                                // a "show all" entry. It opens ShowAllInviteesActivity with the
                                // full targets list, and the limit is recomputed from the
                                // container's current size.
                                if (position == (calcMaxDisplayCount(inviteesContainer.getMeasuredWidth(), inviteesContainer.getMeasuredHeight()) - 1)) {
                                    Intent intent = new Intent(InviteConfirmationActivity.this, ShowAllInviteesActivity.class);
                                    intent.putExtra("clientIndex", clientIndex);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelableArrayList("targets", targets);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    return;
                                }
                                try {
                                    // Any other loaded position opens the contact-detail screen,
                                    // whose class is resolved by name at runtime. Positions past
                                    // the loaded users are ignored, and a class that cannot be
                                    // found is silently ignored.
                                    if (position < users.size()) {
                                        Intent intent = new Intent(InviteConfirmationActivity.this, Class.forName(GmacsUiUtil.getContactDetailActivityClassName()));
                                        intent.putExtra("clientIndex", clientIndex);
                                        intent.putExtra("userId", users.get(position).getId());
                                        intent.putExtra("talkType", Gmacs.TalkType.TALKTYPE_NORMAL.getValue());
                                        intent.putExtra("userSource", users.get(position).getSource());
                                        parent.getContext().startActivity(intent);
                                    }
                                } catch (ClassNotFoundException e) {
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Bridges server calls for the client selected by clientIndex. Each callback rechecks the weak
     * activity reference and returns early if it has been collected.
     */
    static class DataFetcher {
        final WeakReference<Activity> activityRef;
        int clientIndex = 0;

        DataFetcher(int clientIndex, Activity activity) {
            this.clientIndex = clientIndex;
            this.activityRef = new WeakReference<Activity>(activity);
        }

        void fetchUserInfo(String uid, int source) {
            WChatClient.at(clientIndex).getContactsManager().getUserInfoAsync(uid, source, new ContactsManager.GetUserInfoCb() {

                @Override
                public void done(int errCode, String errMsg, UserInfo userInfo) {
                    if (errCode == 0) {
                        InviteConfirmationActivity act = (InviteConfirmationActivity) activityRef.get();
                        if (act == null) {
                            return;
                        }

                        act.showUserInfo(userInfo);
                    } else {
                        // Failures are toasted as the code immediately followed by the message,
                        // even when the activity is gone.
                        ToastUtil.showToast(errCode + errMsg);
                    }
                }
            });
        }

        void fetchUserInfoBatch(HashSet<Pair> con) {
            WChatClient.at(clientIndex).getContactsManager().getUserInfoBatchAsync(con, new ContactsManager.UserInfoBatchCb() {
                @Override
                public void onGetUserInfoBatch(int errCode, String errMsg, List<UserInfo> users) {
                    if (errCode == 0) {
                        InviteConfirmationActivity act = (InviteConfirmationActivity) activityRef.get();
                        if (act == null) {
                            return;
                        }

                        act.showWaitingList(users);
                    } else {
                        ToastUtil.showToast(errCode + errMsg);
                    }
                }
            });
        }

        void confirmInvite(String groupId, int groupSource, String inviteId, long msgId) {
            WChatClient.at(clientIndex).getGroupManager().masterConfirm(groupId, groupSource, inviteId, msgId, new ClientManager.CallBack() {
                @Override
                public void done(int errCode, String errMsg) {
                    if (errCode == 0) {
                        // The success toast is shown before the activity check, so it appears even
                        // if the screen was already collected; otherwise the screen then finishes.
                        ToastUtil.showToast("确认成功");

                        InviteConfirmationActivity act = (InviteConfirmationActivity) activityRef.get();
                        if (act == null) {
                            return;
                        }

                        act.finish();
                    } else {
                        ToastUtil.showToast(errCode + errMsg);
                    }
                }
            });
        }
    }
}
