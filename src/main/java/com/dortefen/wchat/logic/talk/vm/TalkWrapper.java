package com.dortefen.wchat.logic.talk.vm;

public class TalkWrapper implements ITalk {
}
