/* Stand-in for the Baidu map SDK's OverlayOptions (the SDK is not served by a registry here). */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
