/*
 * Turns vertical two-finger drags into changes of the map's overlooking value, then springs it
 * back when the gesture ends. Each onUpdate compares the detector's previous and current finger
 * lines. It picks one vertical move and steps the overlooking through applyOverlook, which
 * rate-limits by the time since the last step. It then writes the status back to the controller.
 * The gesture monitor is told once, on the first update of each handler instance.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchGestureDetector;
import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

public class OverlookGestureHandler extends BaseGestureHandler
{
  private boolean firstUpdate = true;
  /**
   * Holds 0 until the first step; the time between steps gates whether a move counts.
   */
  private long lastUpdateTime;

  public OverlookGestureHandler(MapController mapController)
  {
    super(mapController);
  }

  private void applyOverlook(double move, MapStatus mapStatus)
  {
    // On the first call the time is seeded, so the elapsed time is about zero and the step is
    // allowed.
    if (this.lastUpdateTime == 0L)
      this.lastUpdateTime = System.currentTimeMillis();
    long previousTime = this.lastUpdateTime;
    this.lastUpdateTime = System.currentTimeMillis();
    long elapsed = this.lastUpdateTime - previousTime;
    // Steps more than 50 ms apart are dropped, though the timestamp is still advanced.
    if (elapsed > 50L)
      return;
    if (Math.abs(move) < 4.0D)
      return;
    // Positive moves (fingers going down the screen) lower the value by 4, negative ones raise it
    // by 2. For example, from 10 a move of 6 gives 6, a move of -5 gives 12, and a move of 3
    // changes nothing.
    if (move > 0.0D)
    {
      mapStatus.overlooking -= 4;
      return;
    }
    mapStatus.overlooking = ((int)(mapStatus.overlooking + 2.0D));
  }

  @Override
  public void onEnd(MultiTouchGestureDetector detector, Pair<Vector2D, Vector2D> velocity)
  {
    MapStatus mapStatus = this.mapController.getMapStatus();
    if (mapStatus.bOverlookSpringback)
    {
      // A positive value snaps to 0 and anything else snaps to minOverlooking, animated with a
      // duration argument of 200.
      if (mapStatus.overlooking > 0)
        mapStatus.overlooking = 0;
      else
        mapStatus.overlooking = mapStatus.minOverlooking;
      this.mapController.setMapStatusWithAnimation(mapStatus, 200);
    }
  }

  @Override
  public void onUpdate(MultiTouchGestureDetector detector)
  {
    TouchSegment previousLine = detector.previousLine;
    TouchSegment currentLine = detector.currentLine;
    MapStatus mapStatus = this.mapController.getMapStatus();
    double firstMove = currentLine.start.y - previousLine.start.y;
    double secondMove = currentLine.end.y - previousLine.end.y;
    // Follow the common direction of both fingers, or the larger move when they disagree.
    if (firstMove * secondMove > 0.0D)
      applyOverlook(firstMove, mapStatus);
    else if (firstMove * secondMove == 0.0D)
    {
      // Exactly one finger moved, so its move is used. If neither moved, the status is left as is.
      if (firstMove != 0.0D)
        applyOverlook(firstMove, mapStatus);
      else if (secondMove != 0.0D)
        applyOverlook(secondMove, mapStatus);
    }
    else if (Math.abs(firstMove) > Math.abs(secondMove))
      applyOverlook(firstMove, mapStatus);
    else
      applyOverlook(secondMove, mapStatus);
    // The status is written back on every update, even when no step was applied.
    this.mapController.setMapStatus(mapStatus);
    if (this.firstUpdate)
    {
      this.firstUpdate = false;
      this.mapController.getGestureMonitor().onOverlook();
    }
  }
}
