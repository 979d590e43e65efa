package com.dortefen.wchat.logic.user;

public class GroupMemberRequestBean {
}
