package com.common.gmacs.core;

public class GroupManager implements IGroupManager {
}
