/*
 * Factory hook: given a client id and a raw Talk, it returns the TalkWrapper subclass that
 * represents that talk in the list.
 */
package com.dortefen.wchat.logic.talk.vm;

import com.common.gmacs.parse.talk.Talk;

/**
 * 为每个会话创建界面用的包装对象。
 */
public interface ITalkExtendStrategy {

    TalkWrapper extendTalkModel(int clientId, Talk talk);
}
