package com.common.gmacs.core;

public class SDKOptions {
}
