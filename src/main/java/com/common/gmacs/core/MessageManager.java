package com.common.gmacs.core;

public class MessageManager implements IMessageManager {
    public interface CollectionCallBack {
    }
    public interface DeleteMsgListener {
    }
    public interface GetForwardMsgsCb {
    }
    public interface GetHistoryMsgCb {
    }
    public interface GetMsgsWithTypeCb {
    }
    public interface GetTalksWithTypeCb {
    }
    public interface InsertLocalMessageCb {
    }
    public interface ReceiveMsgListener {
    }
    public interface SendIMMsgListener {
    }
}
