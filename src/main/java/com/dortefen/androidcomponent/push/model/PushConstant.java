package com.dortefen.androidcomponent.push.model;

/**
 * TYPE_* values go into PushModel.messageType; its toString prints any value other than
 * TYPE_NOTIFY as PassThrough.
 */
public class PushConstant {
  //Push 消息的两种类型 通知消息 透传消息

  // 通知消息
  public final static int TYPE_NOTIFY = 0;

  // 透传消息
  public final static int TYPE_PASS_THROUGH = 1;


  // 点击消息事件
  public final static int DISPATCH_MESSAGE = 0;

  // 点击Push事件
  public final static int DISPATCH_CLICK = 1;
}
