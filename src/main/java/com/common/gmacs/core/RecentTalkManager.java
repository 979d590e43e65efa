package com.common.gmacs.core;

public class RecentTalkManager implements IRecentTalkManager {
    public interface GetTalkByIdCb {
    }
    public interface TalkChangeListener {
    }
}
