/* Stand-in for the Baidu map SDK's CoordType (the SDK is not served by a registry here). */
package com.baidu.mapapi;

public enum CoordType {
    GCJ02,
    BD09LL
}
