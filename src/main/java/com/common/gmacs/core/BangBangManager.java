package com.common.gmacs.core;

public class BangBangManager implements IBangBangManager {
}
