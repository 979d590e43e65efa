package com.baidu.platform.comapi.map.gesture.model;

import com.baidu.platform.comapi.map.gesture.geometry.TouchSegment;

/**
 * One finger's move: its earlier and its later position.
 */
public class Position extends TouchSegment
{
  public Position(ScreenPoint earlier, ScreenPoint later)
  {
    super(earlier, later);
  }
}
