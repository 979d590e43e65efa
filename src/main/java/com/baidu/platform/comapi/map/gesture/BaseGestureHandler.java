/*
 * Base for the handlers that the gesture dispatcher switches between. Each handler shares the map
 * controller and gets onStart, then onUpdate for each step, then onEnd with a pair of finger
 * velocities, which may be null.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchGestureDetector;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;

public abstract class BaseGestureHandler
{
  protected MapController mapController;

  public BaseGestureHandler(MapController mapController)
  {
    this.mapController = mapController;
  }

  public void onStart(MultiTouchGestureDetector detector)
  {
  }

  public void onEnd(MultiTouchGestureDetector detector, Pair<Vector2D, Vector2D> velocity)
  {
  }

  public abstract void onUpdate(MultiTouchGestureDetector detector);
}
