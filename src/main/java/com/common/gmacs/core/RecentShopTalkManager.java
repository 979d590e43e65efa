package com.common.gmacs.core;

public class RecentShopTalkManager extends RecentTalkManager {
}
