package com.common.gmacs.core;

public class ContactsManager implements IContactsManager {
    public interface CardContactInfoCb {
    }
    public interface GetUserInfoCb {
    }
    public interface UserInfoBatchCb {
    }
    public interface UserInfoChangeCb {
    }
}
