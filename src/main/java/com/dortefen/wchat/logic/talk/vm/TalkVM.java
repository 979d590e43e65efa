package com.dortefen.wchat.logic.talk.vm;
import com.dortefen.wchat.logic.BaseVM;

public class TalkVM extends BaseVM {
}
