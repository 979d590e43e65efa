/*
 * Wraps an Android VelocityTracker, which is created by start or by the first addMovement and
 * released by stop. Events fed through addMovement accumulate until start clears them. getVelocity
 * then reads the x and y speed of the two pointer ids last seen together in one event.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

/**
 * The velocities, in pixels a second, of the first two pointers of the events added since start.
 */
public class PointerVelocityTracker
{
  /**
   * Upper bound, in pixels per second, applied to both axes when velocities are computed.
   */
  public int maxVelocity = ViewConfiguration.getMaximumFlingVelocity();
  private VelocityTracker tracker;
  private int firstId = 0;
  /**
   * These are ids 0 and 1 until an event with at least two pointers replaces them; single-pointer
   * events leave the last pair in place.
   */
  private int secondId = 1;

  public void start()
  {
    // Reuses the existing tracker by clearing it, instead of obtaining a new one for each gesture.
    if (this.tracker == null)
      this.tracker = VelocityTracker.obtain();
    else
      this.tracker.clear();
  }

  public void stop()
  {
    if (this.tracker != null)
    {
      this.tracker.recycle();
      this.tracker = null;
    }
  }

  public void addMovement(MotionEvent event)
  {
    if (event == null)
      return;
    if (this.tracker == null)
      start();
    this.tracker.addMovement(event);
    if (event.getPointerCount() >= 2)
    {
      this.firstId = event.getPointerId(0);
      this.secondId = event.getPointerId(1);
    }
  }

  /**
   * Zero velocities when nothing is tracked.
   */
  public Pair<Vector2D, Vector2D> getVelocity()
  {
    if (this.tracker == null)
      return new Pair<>(new Vector2D(0.0D, 0.0D), new Vector2D(0.0D, 0.0D));
    // Units of 1000 give pixels per second: a 30 px move over 100 ms reads as 300.
    this.tracker.computeCurrentVelocity(1000, this.maxVelocity);
    Vector2D first = new Vector2D(this.tracker.getXVelocity(this.firstId), this.tracker.getYVelocity(this.firstId));
    Vector2D second = new Vector2D(this.tracker.getXVelocity(this.secondId), this.tracker.getYVelocity(this.secondId));
    return new Pair<>(first, second);
  }
}
