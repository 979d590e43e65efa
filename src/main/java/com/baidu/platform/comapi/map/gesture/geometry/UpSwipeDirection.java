package com.baidu.platform.comapi.map.gesture.geometry;

/**
 * The direction of fingers swiping up the screen.
 */
public class UpSwipeDirection
{
  public static Vector2D vector()
  {
    return new Vector2D(0.0D, -1.0D);
  }
}
