package com.baidu.platform.comapi.map.gesture.model;

/**
 * A point on the screen, in pixels.
 */
public class ScreenPoint
{
  public double x;
  public double y;

  public ScreenPoint(double x, double y)
  {
    this.x = x;
    this.y = y;
  }
}
