package com.common.gmacs.core;

public class ClientManager implements IClientManager {
    public interface CallBack {
    }
    public interface ConnectListener {
    }
    public interface LoginStatusListener {
    }
    public interface LoginUserInfoListener {
    }
    public interface SearchForMessageCb {
    }
    public interface SearchResultCb {
    }
}
