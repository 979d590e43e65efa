package com.baidu.platform.comapi.map.gesture.model;

import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

/**
 * How one segment turns into another: the move of its centre, the ratio of its lengths and the
 * angle it turned by.
 */
public class GestureDelta
{
  public Offset offset;
  /** to's length over from's: above 1 the fingers spread apart. */
  public double scale;
  /** Degrees from from's direction to to's, -180 to 180. */
  public double angle;

  public GestureDelta(TouchSegment from, TouchSegment to)
  {
    ScreenPoint fromCenter = from.center();
    ScreenPoint toCenter = to.center();
    this.offset = new Offset(toCenter.x - fromCenter.x, toCenter.y - fromCenter.y);
    double fromLength = from.length();
    this.scale = fromLength == 0.0D ? 1.0D : to.length() / fromLength;
    this.angle = Vector2D.angleBetween(from.toVector(), to.toVector());
  }

  public static class Offset
  {
    public double dx;
    public double dy;

    public Offset(double dx, double dy)
    {
      this.dx = dx;
      this.dy = dy;
    }
  }
}
