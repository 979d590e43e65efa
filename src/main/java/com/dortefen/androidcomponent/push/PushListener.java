package com.dortefen.androidcomponent.push;

import androidx.annotation.NonNull;

import com.dortefen.androidcomponent.push.model.PushModel;

/**
 * 推送相关的监听
 */
public interface PushListener {

    /**
     * 消息抵达
     * @param pushModel
     * @return
     */
    boolean onMessage(@NonNull PushModel pushModel);

    /**
     * 通知点击
     * @param pushModel
     * @return
     */
    boolean onNotificationClicked(@NonNull PushModel pushModel);
}
