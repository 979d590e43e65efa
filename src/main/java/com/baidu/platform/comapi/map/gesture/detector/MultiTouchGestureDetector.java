/*
 * Turns raw touch events into begin, update and end callbacks for two-finger gestures.
 * onTouchEvent stores each event in lastEvent before dispatching, so listeners can read it. A
 * second pointer going down starts tracking, and so does a move with two pointers. A pointer going
 * up ends tracking. While tracking, moves update the velocity tracker. Only moves with exactly two
 * pointers and some nonzero velocity shift currentLine into previousLine and notify the listener.
 */
package com.baidu.platform.comapi.map.gesture.detector;

import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.platform.comapi.map.gesture.PointerVelocityTracker;
import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

public class MultiTouchGestureDetector
{
  public TouchSegment currentLine;
  public TouchSegment previousLine;
  public TouchSegment startLine;
  private boolean tracking = false;
  private GestureListener listener;
  public MotionEvent lastEvent;
  public PointerVelocityTracker velocityTracker = new PointerVelocityTracker();

  public MultiTouchGestureDetector(GestureListener listener)
  {
    this.listener = listener;
  }

  private void endGesture()
  {
    this.velocityTracker.stop();
    this.tracking = false;
    this.listener.onGestureEnd(this);
  }

  private void recordLine(MotionEvent event)
  {
    TouchSegment line = TouchSegment.fromEvent(event);
    // On the first line after a start, previous and current are the same, so the first update
    // shows zero movement.
    if (this.currentLine == null)
      this.previousLine = line;
    else
      this.previousLine = this.currentLine;
    this.currentLine = line;
    if (this.startLine == null)
      this.startLine = line;
  }

  private void startGesture()
  {
    this.velocityTracker.start();
    // The lines stay null from begin until the first update, so onGestureBegin listeners cannot
    // read them.
    this.startLine = null;
    this.previousLine = null;
    this.currentLine = null;
    this.tracking = true;
    this.listener.onGestureBegin(this);
  }

  private void updateGesture(MotionEvent event)
  {
    this.velocityTracker.addMovement(event);
    Pair<Vector2D, Vector2D> velocity = this.velocityTracker.getVelocity();
    // Only report an update while two fingers are down and at least one of them moves.
    if ((event.getPointerCount() == 2) && ((Math.abs(velocity.first.x) > 0.0D) || (Math.abs(velocity.first.y) > 0.0D)
        || (Math.abs(velocity.second.x) > 0.0D) || (Math.abs(velocity.second.y) > 0.0D)))
    {
      recordLine(event);
      this.listener.onGestureUpdate(this);
    }
  }

  public void onTouchEvent(MotionEvent event)
  {
    this.lastEvent = event;
    // getAction keeps the pointer index bits, so the pointer cases match only pointer indexes 0
    // and 1; other pointers fall to default.
    switch (event.getAction())
    {
    case MotionEvent.ACTION_POINTER_DOWN:
    case MotionEvent.ACTION_POINTER_2_DOWN:
      if (!this.tracking)
        startGesture();
      return;
    case MotionEvent.ACTION_POINTER_UP:
    case MotionEvent.ACTION_POINTER_2_UP:
      if (this.tracking)
        endGesture();
      return;
    case MotionEvent.ACTION_MOVE:
      if (this.tracking)
        updateGesture(event);
      else if (event.getPointerCount() == 2)
        startGesture();
      return;
    default:
      return;
    }
  }

  public static abstract interface GestureListener
  {
    public abstract boolean onGestureBegin(MultiTouchGestureDetector detector);

    public abstract boolean onGestureUpdate(MultiTouchGestureDetector detector);

    public abstract boolean onGestureEnd(MultiTouchGestureDetector detector);
  }
}
