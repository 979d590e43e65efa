package com.dortefen.wchat.logic.user;

public interface IGroupMemberSubscriber {
}
