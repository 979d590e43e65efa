/*
 * Detects a quick two-finger tap from raw touch events. ACTION_DOWN stamps the time, and the
 * second pointer going down records both finger positions and arms a pending tap. When a pointer
 * goes up, detectTap compares the positions and elapsed time, and then all state is reset, whether
 * or not a tap was reported.
 */
package com.baidu.platform.comapi.map.gesture.detector;

import android.view.MotionEvent;

import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;

public class TwoFingerTapDetector
{
  private long downTime = 0L;
  private TouchSegment previousPoints;
  private TapListener listener;
  private boolean tapPending = false;

  public TwoFingerTapDetector(TapListener listener)
  {
    this.listener = listener;
  }

  private void detectTap(MotionEvent event)
  {
    if ((event.getPointerCount() != 2) || (this.previousPoints == null))
      return;
    TouchSegment currentPoints = TouchSegment.fromEvent(event);
    TouchSegment firstFingerMove = new TouchSegment(this.previousPoints.start, currentPoints.start);
    TouchSegment secondFingerMove = new TouchSegment(this.previousPoints.end, currentPoints.end);
    // A tap: both fingers barely moved and were lifted shortly after the first touch.
    boolean near = (Math.abs(firstFingerMove.length()) < 20.0D) && (Math.abs(secondFingerMove.length()) < 20.0D);
    // Measured from the first finger's down event. For example, moves of 5 and 12 with a lift at
    // 150 ms fire the tap, while a lift at 250 ms does not.
    boolean quick = System.currentTimeMillis() - this.downTime < 200L;
    if (near && quick && this.tapPending)
      this.listener.onTwoFingerTap(this);
  }

  private void recordFirstTap(MotionEvent event)
  {
    if (event.getPointerCount() != 2)
      return;
    this.previousPoints = TouchSegment.fromEvent(event);
    this.tapPending = true;
  }

  private void reset()
  {
    this.tapPending = false;
    this.previousPoints = null;
    // With the time cleared, a later pointer-up without a fresh ACTION_DOWN fails the time check.
    this.downTime = 0L;
  }

  public void onTouchEvent(MotionEvent event)
  {
    switch (event.getAction())
    {
    // Cancel, outside and plain ACTION_UP return without resetting the state.
    case MotionEvent.ACTION_CANCEL:
    case MotionEvent.ACTION_OUTSIDE:
    default:
      return;
    case MotionEvent.ACTION_DOWN:
      this.downTime = System.currentTimeMillis();
      return;
    case MotionEvent.ACTION_POINTER_2_DOWN:
    case MotionEvent.ACTION_POINTER_DOWN:
      recordFirstTap(event);
      return;
    case MotionEvent.ACTION_POINTER_2_UP:
    case MotionEvent.ACTION_POINTER_UP:
    }
    // Only the pointer-up cases fall through the switch to reach here, and each of them resets
    // state after checking.
    detectTap(event);
    reset();
  }

  public static abstract interface TapListener
  {
    public abstract boolean onTwoFingerTap(TwoFingerTapDetector detector);
  }
}
