/* Stand-in for the Baidu map SDK's gesture update event (the SDK is not served by a registry here). */
package com.baidu.platform.comapi.map.event;

public class GestureUpdateEvent {
}
