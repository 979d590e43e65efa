package com.dortefen.androidcomponent.push.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class PushModel {

  /**
   * 消息唯一标识 不能为空
   */
  public String messageId;

  /**
   * 消息内容 不能为空
   */
  public String messageContent;

  /**
   * 消息类型
   */
  public @MessageType
  int messageType;

  /**
   * 通知栏 [optional] for Notify
   */
  public String alert;


  /**
   * 应用角标 [optional] for Notify
   */
  public int badge;


  /**
   * 声音  [optional] for Notify
   */
  public String sound;

  /**
   * 扩展信息 [optional] for Notify
   */
  public Map<String, String> messageInfo;


  /**
   * 通过 encode 保存消息内容类型[optional] for PassThrough
   */
  public int messageContentType;

  /**
   * pushType [optional] for PassThrough
   */
  public String pushType;


  /**
   * Push 中跳转协议 [optional]
   */
  public String intentUri;

  /**
   * URL 或 WebUri [optional]
   */
  public String webUri;

  /**
   * 渠道ID [optional] for Android 8.0 NotificationChannelID
   */
  public String channelId;

  /**
   * 渠道名 [optional] for Android
   */
  public String channelName;


  public String user;

  public String source;


  /**
   * （新增）PushAppID
   */
  public String appId;

  /**
   * （新增）PushAppModule
   */
  public String module;

  /**
   * （新增） 属于 Push 的内容 Object 类型
   */
  public Object messageData;

  /**
   * Only appId, module and messageContent are set; every other field keeps its Java default (null
   * or 0). So messageType is 0, which equals TYPE_NOTIFY.
   */
  public static PushModel obtain(@Nullable String appId, @Nullable String module, @NonNull String messageContent) {
    PushModel model = new PushModel();
    model.appId = appId;
    model.module = module;
    model.messageContent = messageContent;
    return model;
  }

  @NonNull
  @Override
  public String toString() {
    // messageType prints as Notify only for TYPE_NOTIFY (0), and as PassThrough for any other
    // number, including unknown ones. Null fields print as the text null.
    return "PushModel{" +
        "messageId='" + messageId + '\'' +
        ", messageContent='" + messageContent + '\'' +
        ", messageType=" + (messageType == PushConstant.TYPE_NOTIFY ? "Notify" : "PassThrough") +
        ", alert='" + alert + '\'' +
        ", badge=" + badge +
        ", sound='" + sound + '\'' +
        ", messageInfo=" + messageInfo +
        ", messageContentType=" + messageContentType +
        ", pushType='" + pushType + '\'' +
        ", intentUri='" + intentUri + '\'' +
        ", webUri='" + webUri + '\'' +
        ", channelId='" + channelId + '\'' +
        ", channelName='" + channelName + '\'' +
        ", user='" + user + '\'' +
        ", source='" + source + '\'' +
        ", appId='" + appId + '\'' +
        ", module='" + module + '\'' +
        ", messageData=" + messageData +
        '}';
  }
}
