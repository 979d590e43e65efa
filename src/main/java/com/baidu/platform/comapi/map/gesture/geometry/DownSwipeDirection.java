package com.baidu.platform.comapi.map.gesture.geometry;

/**
 * The direction of fingers swiping down the screen.
 */
public class DownSwipeDirection
{
  public static Vector2D vector()
  {
    return new Vector2D(0.0D, 1.0D);
  }
}
