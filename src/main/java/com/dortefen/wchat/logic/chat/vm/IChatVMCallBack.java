package com.dortefen.wchat.logic.chat.vm;

public interface IChatVMCallBack {
}
