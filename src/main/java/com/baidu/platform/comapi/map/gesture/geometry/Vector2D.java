package com.baidu.platform.comapi.map.gesture.geometry;

/**
 * A vector in screen coordinates (x to the right, y downward).
 */
public class Vector2D
{
  public double x;
  public double y;

  public Vector2D(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public double length()
  {
    return Math.sqrt(this.x * this.x + this.y * this.y);
  }

  /**
   * The signed angle in degrees (-180 to 180) that turns from onto to; positive turns clockwise on
   * the screen. 0 when either vector has no length.
   */
  public static double angleBetween(Vector2D from, Vector2D to)
  {
    double cross = from.x * to.y - from.y * to.x;
    double dot = from.x * to.x + from.y * to.y;
    if ((cross == 0.0D) && (dot == 0.0D))
      return 0.0D;
    return Math.toDegrees(Math.atan2(cross, dot));
  }
}
