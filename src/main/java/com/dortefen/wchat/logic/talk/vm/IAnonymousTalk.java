/*
 * Listener added with TalkVV.addAnonymousTalksChange; it gets the guest talk list only when that
 * list differs from the previous one.
 */
package com.dortefen.wchat.logic.talk.vm;

import java.util.List;

/**
 * 游客（匿名）会话的变化。
 */
public interface IAnonymousTalk {

    void onAnonymousTalkChange(List<ITalk> anonymousTalks);
}
