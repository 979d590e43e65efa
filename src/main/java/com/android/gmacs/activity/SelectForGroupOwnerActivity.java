/*
 * Screen for picking a new group owner from the full member list of the base select screen.
 * Tapping marks the chosen member with 1 and the others with 3, and a confirm dialog sends the
 * transfer. loadMembers only installs a search bar listener that clears the mark and opens
 * SearchForGroupOwnerActivity with REQUEST_CODE_SEARCH. That screen's result code is passed on,
 * and an OK from it closes this screen too. The transfer is sent only when userInfo is a Group;
 * success sets RESULT_OK and leaves with a slide-to-bottom animation.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.Group;
import com.common.gmacs.parse.contact.GroupMember;

/**
 * 群主放权选择群主界面
 *
 *
 */
public class SelectForGroupOwnerActivity extends BaseSelectUserMemberActivity {

    /**
     * Request code that onActivityResult uses to recognise a return from
     * SearchForGroupOwnerActivity.
     */
    public static final int REQUEST_CODE_SEARCH = 1024;

    private GmacsDialog.Builder builder;
    private GroupMember selectedMember;
    /**
     * Points to the dialog's message text; it is assigned only when the dialog is built.
     */
    private TextView messageView;

    @Override
    protected void initView() {
        super.initView();
        titleView.setText(R.string.group_select_new_owner);
        memberAdapter.setShowSelectedIcon(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every returned result code is forwarded, canceled ones included. Only RESULT_OK with
        // request code 1024 closes this screen, so an ownership transfer done in search ends both
        // screens with RESULT_OK.
        setResult(resultCode);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SEARCH) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        clearSelectedAuthority();
        super.onBackPressed();
        // Leaves with no enter animation and the slide-out-to-bottom exit animation.
        overridePendingTransition(0, R.anim.gmacs_slide_out_to_bottom);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first tap enables confirm and gives it its active background and white text; later
        // taps skip this.
        if(!confirmButton.isEnabled()){
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
            confirmButton.setTextColor(Color.WHITE);
        }
        selectedMember = (GroupMember) parent.getItemAtPosition(position);
        // Every member is rewritten, so only id matches of the tapped member keep 1 and all others
        // get 3.
        for (GroupMember member : members) {
            if (member.getId().equals(selectedMember.getId())) {
                member.setAuthority(1);
            } else {
                member.setAuthority(3);
            }
        }
        memberAdapter.notifyDataSetChanged();
    }

    public void onTitleClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.title_bar_cancel) {
            onBackPressed();
        } else if (viewId == R.id.title_bar_confirm) {
            // Confirm does nothing until a member has been tapped.
            if (null != selectedMember) {
                showTransferDialog();
            }
        }
    }

    @Override
    protected void loadMembers() {
        searchBarClickListener = new SearchBarClickListener() {
            @Override
            public void onClick() {
                if (userInfo instanceof Group) {
                    // The mark is cleared and redrawn before the search opens, so the list shows
                    // no stale selection afterwards.
                    clearSelectedAuthority();
                    memberAdapter.notifyDataSetChanged();
                    Intent intent = new Intent(SelectForGroupOwnerActivity.this, SearchForGroupOwnerActivity.class);
                    intent.putExtra("clientIndex", clientIndex);
                    intent.putExtra("userId", userInfo.getId());
                    intent.putExtra("userSource", userInfo.getSource());
                    startActivityForResult(intent, REQUEST_CODE_SEARCH);
                }
            }
        };
    }

    /**
     * 让出群主dialog
     */
    private void showTransferDialog() {
        // The dialog is built only while builder is null. Both buttons reset it to null, so each
        // new dialog shows the member selected at that time.
        if (builder == null) {
            LinearLayout view_dialog = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.wchat_group_transfer_authority_dialog, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (UIKitEnvi.screenWidth * 0.8),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            view_dialog.setLayoutParams(layoutParams);
            View v = view_dialog.findViewById(R.id.separate);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = GmacsUtils.dipToPixel(1);
            // The separator becomes 1 dp wide, with its current height plus 30 dp.
            lp.height = v.getHeight() + GmacsUtils.dipToPixel(30);
            v.setLayoutParams(lp);
            messageView = (TextView) view_dialog.findViewById(R.id.tvMsg);
            messageView.setText("确定选择" + selectedMember.getNameToShow() + "为新群主，你将自动放弃群主身份");
            TextView tvCancel = (TextView) view_dialog.findViewById(R.id.tvCancel);
            TextView tvOk = (TextView) view_dialog.findViewById(R.id.tvOk);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    builder = null;
                }
            });

            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                    builder = null;
                    // When userInfo is not a Group, OK just closes the dialog without sending
                    // anything.
                    if (userInfo instanceof Group) {
                        WChatClient.at(clientIndex).getGroupManager()
                                .transferGroupAuthority(userInfo.getId(), userInfo.getSource(), selectedMember.getId(), selectedMember.getSource(),
                                new ClientManager.CallBack() {
                                    @Override
                                    public void done(int errorCode, String message) {
                                        // Only error code 0 counts as success. Result and back
                                        // navigation are posted to the UI thread; other codes
                                        // toast the returned message.
                                        if (errorCode == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Sets RESULT_OK with no data intent.
                                                    setResult(Activity.RESULT_OK);
                                                    onBackPressed();
                                                }
                                            });
                                            ToastUtil.showToast("转让成功");
                                        } else {
                                            ToastUtil.showToast(message);
                                        }
                                    }
                                });
                    }
                }
            });

            builder = new GmacsDialog.Builder(SelectForGroupOwnerActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW)
                .initDialog(view_dialog).setCancelable(false);
            builder.create();
        }
        if (!builder.isShowing()) {
            builder.show();
        }
    }

    /**
     * 清除选中的放权的群成员
     */
    private void clearSelectedAuthority() {
        // Resets only the first member whose id matches the selection to 3, then stops.
        if (selectedMember != null) {
            for (GroupMember member : members) {
                if (member.getId().equals(selectedMember.getId())) {
                    member.setAuthority(3);
                    break;
                }
            }
        }
    }

}
