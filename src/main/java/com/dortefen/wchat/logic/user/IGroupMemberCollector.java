/*
 * Implemented by TalkWrapper; the returned id and source pairs match the membersToFetch type of
 * GroupMemberRequestBean.
 */
package com.dortefen.wchat.logic.user;

import com.common.gmacs.parse.pair.Pair;

import java.util.HashSet;

/**
 * 列出显示时需要资料的群成员；不需要时返回 null。
 */
public interface IGroupMemberCollector {

    HashSet<Pair> collectGroupMemberToFetch();
}
