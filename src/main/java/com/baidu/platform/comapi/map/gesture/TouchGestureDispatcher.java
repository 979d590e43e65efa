/*
 * Routes two-finger gesture steps to a handler. Each gesture starts with a RotateGestureHandler,
 * and the dispatcher may switch once to the overlook handler. onGestureUpdate first records up to
 * five finger lines and feeds the velocity tracker. On the sixth update it runs a single
 * vertical-swipe check. If the check passes and overlook gestures are enabled, it ends the current
 * handler and starts an OverlookGestureHandler in its place. onGestureBegin resets all this state,
 * and onGestureEnd hands the final velocities to whichever handler is active.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.PointerVelocityTracker;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchGestureDetector;
import com.baidu.platform.comapi.map.gesture.geometry.DownSwipeDirection;
import com.baidu.platform.comapi.map.gesture.geometry.HorizontalDirection;
import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;
import com.baidu.platform.comapi.map.gesture.geometry.UpSwipeDirection;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

import java.util.LinkedList;

public class TouchGestureDispatcher
  implements MultiTouchGestureDetector.GestureListener
{
  private BaseGestureHandler currentHandler;
  private boolean directionChecked = false;
  private MapController mapController;
  private LinkedList<TouchSegment> points = new LinkedList<>();
  /**
   * Minimum vertical speed each finger needs for the swipe check. It is set to a third of the
   * tracker's maxVelocity with integer division, so 900 would give 300.
   */
  private int threshold;
  private PointerVelocityTracker velocityTracker = new PointerVelocityTracker();

  public TouchGestureDispatcher(MapController mapController)
  {
    this.mapController = mapController;
    this.threshold = (this.velocityTracker.maxVelocity / 3);
  }

  private boolean isVerticalGesture()
  {
    // Marked first, so the check runs once per gesture whatever it returns.
    this.directionChecked = true;
    // The line between the two fingers must stay close to horizontal.
    for (TouchSegment line : this.points)
    {
      // Any sample whose finger line is between 45 and 135 degrees from horizontal means the
      // fingers are stacked vertically, which rules the swipe out.
      double angle = Math.abs(Vector2D.angleBetween(HorizontalDirection.vector(), line.toVector()));
      if ((angle > 45.0D) && (angle < 135.0D))
        return false;
    }
    Pair<Vector2D, Vector2D> velocity = this.velocityTracker.getVelocity();
    Vector2D firstVelocity = velocity.first;
    Vector2D secondVelocity = velocity.second;
    boolean speedReady = (Math.abs(firstVelocity.y) > this.threshold) && (Math.abs(secondVelocity.y) > this.threshold);
    TouchSegment firstLine = this.points.getFirst();
    TouchSegment lastLine = this.points.getLast();
    // Each finger's path runs from its position in the fifth recorded line back to its position in
    // the first recorded line.
    TouchSegment firstFingerMove = new TouchSegment(lastLine.start, firstLine.start);
    TouchSegment secondFingerMove = new TouchSegment(lastLine.end, firstLine.end);
    int firstAngle;
    int secondAngle;
    // Both fingers must move along the same vertical direction.
    if ((firstVelocity.y > 0.0D) && (secondVelocity.y > 0.0D))
    {
      firstAngle = (int)Vector2D.angleBetween(firstFingerMove.toVector(), DownSwipeDirection.vector());
      secondAngle = (int)Vector2D.angleBetween(secondFingerMove.toVector(), DownSwipeDirection.vector());
    }
    else
    {
      firstAngle = (int)Vector2D.angleBetween(firstFingerMove.toVector(), UpSwipeDirection.vector());
      secondAngle = (int)Vector2D.angleBetween(secondFingerMove.toVector(), UpSwipeDirection.vector());
    }
    // The angles are truncated to int before the check, so 39.9 degrees passes as 39.
    boolean angleReady = (Math.abs(firstAngle) < 40) && (Math.abs(secondAngle) < 40);
    return speedReady && angleReady;
  }

  private void recordPoint(MultiTouchGestureDetector detector)
  {
    // The first five updates fill the sample list; later updates add nothing to it or to this
    // tracker.
    if (this.points.size() < 5)
    {
      this.points.addLast(detector.currentLine);
      this.velocityTracker.addMovement(detector.lastEvent);
      return;
    }
    // The check fires on the sixth update, when the list first stays at five and directionChecked
    // is still false.
    if ((!this.directionChecked) && (this.points.size() == 5) && (isVerticalGesture()))
    {
      switchToOverlook(detector);
      return;
    }
  }

  private void switchToOverlook(MultiTouchGestureDetector detector)
  {
    // When overlook gestures are disabled the current handler is kept, and since directionChecked
    // is already set, no switch can happen later in this gesture.
    if (!this.mapController.isOverlookGestureEnable())
      return;
    // The outgoing handler is ended with null velocities, and the new one is started before
    // onUpdate runs on this same step.
    this.currentHandler.onEnd(detector, null);
    this.currentHandler = new OverlookGestureHandler(this.mapController);
    this.currentHandler.onStart(detector);
  }

  @Override
  public boolean onGestureBegin(MultiTouchGestureDetector detector)
  {
    this.points.clear();
    this.velocityTracker.start();
    this.currentHandler = new RotateGestureHandler(this.mapController);
    this.directionChecked = false;
    return true;
  }

  @Override
  public boolean onGestureEnd(MultiTouchGestureDetector detector)
  {
    Pair<Vector2D, Vector2D> velocity = this.velocityTracker.getVelocity();
    this.velocityTracker.stop();
    this.currentHandler.onEnd(detector, velocity);
    return true;
  }

  @Override
  public boolean onGestureUpdate(MultiTouchGestureDetector detector)
  {
    recordPoint(detector);
    // The size reaches 1 only on the first update after begin, so this starts the default handler
    // once.
    if (this.points.size() == 1)
      this.currentHandler.onStart(detector);
    this.currentHandler.onUpdate(detector);
    return true;
  }
}
