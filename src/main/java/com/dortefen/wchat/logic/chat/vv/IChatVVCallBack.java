package com.dortefen.wchat.logic.chat.vv;

public interface IChatVVCallBack {
}
