/*
 * Reads a user id and source from the launching intent, hands them to a UserInfoPresenter created
 * in initData, and receives the fetched user info back through onUpdateUserInfo. That callback
 * stores the info and has the subclass redraw through refreshView on the UI thread. initData
 * relies on the id and source already parsed by parseIntent, and onDestroy releases the presenter.
 */
package com.android.gmacs.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.android.gmacs.presenter.UserInfoPresenter;
import com.common.gmacs.parse.contact.UserInfo;

public abstract class UserInfoBaseActivity extends BaseActivity implements UserInfoPresenter.IUserInfoView {

    public static String countFetchInfoSyncKey = "countFetchInfoSync";
    protected int fetchLimit = Integer.MAX_VALUE;
    protected int syncLimit = Integer.MAX_VALUE;

    private UserInfoPresenter presenter;

    protected UserInfo userInfo;
    protected String userId;
    protected int userSource;

    /**
     * @return 数据错误类型：true 表示数据正常，false 表示数据异常
     */
    @Override
    protected boolean parseIntent(Intent intent) {
        if (intent != null) {
            userId = intent.getStringExtra("userId");
            userSource = intent.getIntExtra("userSource", -1);
            // Both extras are required: an empty id, or a source left at the default -1 because
            // the extra is missing, reports bad data.
            return !TextUtils.isEmpty(userId) && userSource != -1;
        }
        return false;
    }

    @Override
    protected void initData() {
        presenter = new UserInfoPresenter(clientIndex, this, userId, userSource);
        presenter.registerEventBus();
        presenter.getUserInfoAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    public void onUpdateUserInfo(UserInfo userInfo) {
        // Updates that arrive after finish() are dropped, so refreshView never runs on a closing
        // screen.
        if (isFinishing()) {
            return;
        }
        // Stored before posting, so the runnable reads the newest value when it finally runs.
        this.userInfo = userInfo;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });
    }

    protected abstract void refreshView();
}
