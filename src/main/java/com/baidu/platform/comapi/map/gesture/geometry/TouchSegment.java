package com.baidu.platform.comapi.map.gesture.geometry;

import android.view.MotionEvent;

import com.baidu.platform.comapi.map.gesture.model.ScreenPoint;

/**
 * Two screen points: the two fingers of one event, or one finger at two times.
 */
public class TouchSegment
{
  public ScreenPoint start;
  public ScreenPoint end;

  public TouchSegment(ScreenPoint start, ScreenPoint end)
  {
    this.start = start;
    this.end = end;
  }

  /**
   * The first two pointers of the event; with one pointer both ends are that pointer.
   */
  public static TouchSegment fromEvent(MotionEvent event)
  {
    ScreenPoint first = new ScreenPoint(event.getX(0), event.getY(0));
    if (event.getPointerCount() < 2)
      return new TouchSegment(first, first);
    return new TouchSegment(first, new ScreenPoint(event.getX(1), event.getY(1)));
  }

  /**
   * The vector from end to start: for a segment from a finger's newest position back to its oldest,
   * the direction the finger moved.
   */
  public Vector2D toVector()
  {
    return new Vector2D(this.start.x - this.end.x, this.start.y - this.end.y);
  }

  public double length()
  {
    return toVector().length();
  }

  public ScreenPoint center()
  {
    return new ScreenPoint((this.start.x + this.end.x) / 2.0D, (this.start.y + this.end.y) / 2.0D);
  }
}
