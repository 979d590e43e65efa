package com.dortefen.wchat.logic.talk.vm;

public interface TalkInterface {
}
