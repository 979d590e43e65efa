/*
 * Search screen for choosing a new group owner, built on the base search screen's title, confirm
 * button, adapter, results, group info and client index. Tapping a result enables confirm and
 * gives that member authority 1 and every other result 3. The confirm title button opens a dialog
 * whose OK button asks the group manager of the client at clientIndex to transfer ownership. On
 * success it sets RESULT_OK and goes back; leaving resets the chosen member's mark to 3.
 */
package com.android.gmacs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.common.gmacs.parse.contact.GroupMember;

/**
 * 群主放权搜索群成员界面
 *
 *
 */
public class SearchForGroupOwnerActivity extends BaseSearchUserMemberActivity {

    /**
     * Built on the first confirm and set back to null by either dialog button. The next confirm
     * therefore builds a fresh dialog showing the current member's name.
     */
    private GmacsDialog.Builder builder;

    /**
     * Last tapped result; stays null until onItemClick runs.
     */
    private GroupMember selectedGroupMember;

    @Override
    protected void initView() {
        super.initView();
        titleView.setText(R.string.group_select_new_owner);
        memberAdapter.setShowSelectedIcon(true);
    }

    @Override
    public void onBackPressed() {
        clearSelectedAuthority();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first tap switches the confirm button to its active background and white text;
        // later taps skip this.
        if (!confirmView.isEnabled()) {
            confirmView.setEnabled(true);
            confirmView.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
            confirmView.setTextColor(Color.WHITE);
        }
        selectedGroupMember = (GroupMember) parent.getItemAtPosition(position);
        // Every result is rewritten, so a previous pick loses its 1. Only entries whose id equals
        // the tapped one get 1, and the adapter is then redrawn.
        for (GroupMember member : searchResults) {
            if (member.getId().equals(selectedGroupMember.getId())) {
                member.setAuthority(1);
            } else {
                member.setAuthority(3);
            }
        }
        memberAdapter.notifyDataSetChanged();
    }

    public void onTitleClick(View view) {
        // Only the confirm button is handled here; the dialog text uses the name of
        // selectedGroupMember, which onItemClick sets.
        if (view.getId() == R.id.title_bar_confirm) {
            if (builder == null) {
                LinearLayout view_dialog = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.wchat_group_transfer_authority_dialog, null);
                // The dialog is 80% of the screen width, for example 864 px on a 1080 px screen,
                // and centred.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (UIKitEnvi.screenWidth * 0.8),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                view_dialog.setLayoutParams(layoutParams);
                View v = view_dialog.findViewById(R.id.separate);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
                lp.width = GmacsUtils.dipToPixel(1);
                // The separator becomes 1 dp wide, and its height is its current height plus 30
                // dp.
                lp.height = v.getHeight() + GmacsUtils.dipToPixel(30);
                v.setLayoutParams(lp);
                TextView msgView = view_dialog.findViewById(R.id.tvMsg);
                msgView.setText("确定选择" + selectedGroupMember.getNameToShow() + "为新群主，你将自动放弃群主身份");
                TextView tvCancel = view_dialog.findViewById(R.id.tvCancel);
                TextView tvOk = view_dialog.findViewById(R.id.tvOk);

                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing builder after dismiss makes the next confirm rebuild the dialog
                        // instead of reusing this one.
                        builder.dismiss();
                        builder = null;
                    }
                });

                tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        builder = null;
                        // Transfers ownership of the group identified by userInfo's id and source
                        // to the selected member's id and source.
                        WChatClient.at(clientIndex).getGroupManager().transferGroupAuthority(userInfo.getId(), userInfo.getSource(), selectedGroupMember.getId(), selectedGroupMember.getSource(),
                                new ClientManager.CallBack() {
                                    @Override
                                    public void done(int errorCode, String message) {
                                        // Only error code 0 counts as success. Setting the result
                                        // and going back are posted to the UI thread, while the
                                        // toast is shown straight from the callback; other codes
                                        // toast the returned message.
                                        if (errorCode == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(Activity.RESULT_OK, new Intent());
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
                });

                // Not cancelable, so only Cancel or OK closes the dialog.
                builder = new GmacsDialog.Builder(SearchForGroupOwnerActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(view_dialog).setCancelable(
                        false);
                builder.create();
            }
            // The isShowing check keeps repeated confirm taps from showing the same dialog twice.
            if (!builder.isShowing()) {
                builder.show();
            }

        }
    }


    /**
     * Resets only the first result whose id matches the selection to 3, leaving the rest as they
     * are. It runs from onBackPressed before the screen closes.
     */
    private void clearSelectedAuthority() {
        if (selectedGroupMember != null) {
            for (GroupMember member : searchResults) {
                if (member.getId().equals(selectedGroupMember.getId())) {
                    member.setAuthority(3);
                    break;
                }
            }
        }
    }

}
