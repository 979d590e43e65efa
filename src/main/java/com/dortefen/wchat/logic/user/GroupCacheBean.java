package com.dortefen.wchat.logic.user;

public class GroupCacheBean extends UserInfoCacheBean {
}
