package com.dortefen.wbpush.parameter.bean;

import com.dortefen.wbpush.Push;

/**
 * A message as a channel receiver hands it to PushDispatcher.
 */
public class PushMessageModel {
    public Push.MessageType messageType;
    /** Channel the message came through, e.g. "mob". */
    public String pushType;
    /** True when the app's own receiver got the message, so no system notification shows it yet. */
    public boolean isReceiver;
    public String title;
    public String description;
    public MessageInfo serveMessage;
}
