package com.common.gmacs.core;

public class ShopMessageManager extends MessageManager {
}
