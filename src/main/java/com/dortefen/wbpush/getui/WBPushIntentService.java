package com.dortefen.wbpush.getui;

import com.igexin.sdk.GTIntentService;

/*
* WBPushIntentService 继承 GTIntentService 接收来自个推的消息
* */
public class WBPushIntentService extends GTIntentService {
}
