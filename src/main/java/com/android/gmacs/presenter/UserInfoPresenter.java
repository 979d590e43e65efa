package com.android.gmacs.presenter;

import com.android.gmacs.event.GetUserInfoEvent;
import com.common.gmacs.core.ContactsManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.parse.contact.UserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fetches the info of one user or group for a screen, and passes on later updates of it (fresh
 * info fetched by ContactLogic, changes pushed by the server).
 */
public class UserInfoPresenter {

    public interface IUserInfoView {
        void onUpdateUserInfo(UserInfo userInfo);
    }

    private final WChatClient client;
    private final IUserInfoView view;
    private final String userId;
    private final int userSource;
    private final EventBusRegister register = new EventBusRegister();
    private final ContactsManager.UserInfoChangeCb changeCb = new ContactsManager.UserInfoChangeCb() {
        @Override
        public void onUserInfoChanged(UserInfo userInfo) {
            deliver(userInfo);
        }
    };
    private boolean destroyed;

    public UserInfoPresenter(int clientIndex, IUserInfoView view, String userId, int userSource) {
        this.client = WChatClient.at(clientIndex);
        this.view = view;
        this.userId = userId;
        this.userSource = userSource;
    }

    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(register)) {
            EventBus.getDefault().register(register);
        }
        client.getContactsManager().registerUserInfoChange(userId, userSource, changeCb);
    }

    public void getUserInfoAsync() {
        client.getContactsManager().getUserInfoAsync(userId, userSource, new ContactsManager.GetUserInfoCb() {
            @Override
            public void done(int errorCode, String errorMessage, UserInfo userInfo) {
                if (errorCode == 0) {
                    deliver(userInfo);
                }
            }
        });
    }

    void deliver(UserInfo userInfo) {
        if (!destroyed && userInfo != null) {
            view.onUpdateUserInfo(userInfo);
        }
    }

    public void onDestroy() {
        destroyed = true;
        EventBus.getDefault().unregister(register);
        client.getContactsManager().unRegisterUserInfoChange(userId, userSource, changeCb);
    }

    /**
     * The EventBus subscriber of the presenter: fresh info of this user or group.
     */
    public class EventBusRegister {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGetUserInfo(GetUserInfoEvent event) {
            UserInfo userInfo = event.getUserInfo();
            if (event.getClient() == client && userInfo != null
                    && userId.equals(userInfo.getId()) && userSource == userInfo.getSource()) {
                deliver(userInfo);
            }
        }
    }
}
