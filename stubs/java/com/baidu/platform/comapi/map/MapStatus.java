/*
 * Stand-in for the Baidu map SDK's engine-side map status (com.baidu.platform.comapi.map), which the
 * gesture handlers read and write; the SDK is not served by a registry here.
 */
package com.baidu.platform.comapi.map;

public class MapStatus {
    public float level = 12.0F;
    public int rotation;
    public int overlooking;
    public double centerPtX;
    public double centerPtY;
    public float xOffset;
    public float yOffset;
    public boolean bOverlookSpringback;
    public int minOverlooking = -45;
    public int hasAnimation;
    public int animationTime;

    public MapStatus copy() {
        MapStatus status = new MapStatus();
        status.level = level;
        status.rotation = rotation;
        status.overlooking = overlooking;
        status.centerPtX = centerPtX;
        status.centerPtY = centerPtY;
        status.xOffset = xOffset;
        status.yOffset = yOffset;
        status.bOverlookSpringback = bOverlookSpringback;
        status.minOverlooking = minOverlooking;
        status.hasAnimation = hasAnimation;
        status.animationTime = animationTime;
        return status;
    }
}
