/*
 * Holds the settings for opening one chat: the other party, the talk type, paging sizes, a message
 * to focus on and an optional cached TalkVM. Two instances are equal when all of these except the
 * cache match, with shop params compared through equals.
 */
package com.dortefen.wchat.logic.chat;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.dortefen.wchat.logic.talk.vm.TalkVM;

public class ChatParam {

    @NonNull
    public TalkOtherPair otherPair;

    public int talkType;

    /**
     * Defaults to 20, and maxMsgCountOnUI below defaults to 100; both take part in equals.
     */
    public int msgCountPerRequest = 20;

    public int maxMsgCountOnUI = 100;

    public long focusMessageLocalId;

    public TalkVM talkCache;

    public ChatParam(TalkOtherPair talkOtherPair, int talkType) {
        otherPair = talkOtherPair;
        this.talkType = talkType;
    }

    public void setFocusMessageLocalId(long localId) {
        focusMessageLocalId = localId;
    }

    public void setMsgCountPerRequest(int msgCountPerRequest) {
        this.msgCountPerRequest = msgCountPerRequest;
    }

    public void setMaxMsgCountOnUI(int maxMsgCountOnUI) {
        this.maxMsgCountOnUI = maxMsgCountOnUI;
    }

    public void setTalkCache(TalkVM talkVM) {
        this.talkCache = talkVM;
    }

    /**
     * Returns false when either side has no shop params, so two distinct instances that both lack
     * shop params never compare equal.
     */
    private boolean isSameShopParams(ShopParams shopParams) {
        if (otherPair.getShopParams() == null || shopParams == null) {
            return false;
        }
        return otherPair.getShopParams().equals(shopParams);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ChatParam))
            return false;
        ChatParam chatParam = (ChatParam) obj;
        if (chatParam.otherPair == null ||
                this.otherPair == null) {
            return false;
        }
        // For example, two params with the same other id and source, type and paging values but
        // focus ids 5 and 0 are not equal.
        return otherPair.getOtherSource() == chatParam.otherPair.getOtherSource()
                && talkType == chatParam.talkType
                && focusMessageLocalId == chatParam.focusMessageLocalId
                && msgCountPerRequest == chatParam.msgCountPerRequest
                && maxMsgCountOnUI == chatParam.maxMsgCountOnUI
                && TextUtils.equals(otherPair.getOtherId(), chatParam.otherPair.getOtherId())
                && isSameShopParams(chatParam.otherPair.getShopParams());
    }

}
