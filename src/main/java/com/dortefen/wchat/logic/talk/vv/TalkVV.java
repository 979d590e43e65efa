package com.dortefen.wchat.logic.talk.vv;

public class TalkVV {
}
