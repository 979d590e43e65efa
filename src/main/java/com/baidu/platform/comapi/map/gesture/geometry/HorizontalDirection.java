package com.baidu.platform.comapi.map.gesture.geometry;

/**
 * The screen's horizontal axis.
 */
public class HorizontalDirection
{
  public static Vector2D vector()
  {
    return new Vector2D(1.0D, 0.0D);
  }
}
