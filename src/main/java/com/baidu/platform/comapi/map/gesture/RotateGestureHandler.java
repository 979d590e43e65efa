/*
 * Turns two-finger gestures into map zoom, pan and rotation, then adds inertial zoom and rotation
 * when the fingers lift. onStart records the geo point under the midpoint of the starting finger
 * line, the zoom level and the rotation. Each onUpdate builds two deltas (start→current and
 * previous→current), derives a new MapStatus from them and pushes it, keeping the latest ten
 * previous→current deltas. onEnd reports the last touch point and, if the last update was under
 * 100 ms earlier, calls handleFling, which drains those deltas and reads the deltas and detector
 * lines that onUpdate stored, so onStart and onUpdate must run first.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.MapViewInterface;
import com.baidu.platform.comapi.map.event.CompassRecenterEvent;
import com.baidu.platform.comapi.map.event.GestureUpdateEvent;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchGestureDetector;
import com.baidu.platform.comapi.map.gesture.model.GestureDelta;
import com.baidu.platform.comapi.map.gesture.model.Position;
import com.baidu.platform.comapi.map.gesture.model.ScreenPoint;
import com.baidu.platform.comapi.map.gesture.geometry.Vector2D;
import com.baidu.platform.comapi.util.EventBus;
import com.baidu.platform.comapi.util.SysOSUtil;

import java.util.LinkedList;
import java.util.Queue;

public class RotateGestureHandler extends BaseGestureHandler {
    /**
     * 全局坐标系下手指运动方向和当前时间点向量实体
     */
    private GestureDelta currentDelta;

    /**
     * 全局坐标系下上次触摸点和当前触摸点的向量实体
     */
    private GestureDelta previousDelta;

    /**
     * Geo point that applyCenterPan sets as the map center; the offsets then shift it to the
     * current finger midpoint, so it stays under the fingers while they move.
     */
    private GeoPoint anchorPoint;

    /**
     * Kept by onUpdate so that applyCenterPan and updateRotation can read its start, previous and
     * current finger lines.
     */
    private MultiTouchGestureDetector detector;

    // fling时，最近的10条移动记录
    private Queue<GestureDelta> recentMoves = new LinkedList<>();
    /**
     * Written only in handleFling, to pick the direction of the inertial zoom.
     */
    private boolean zoomingIn = false;
    /**
     * Once set by updateRotation it stays true until the next onStart, so each later update
     * applies rotation directly.
     */
    private boolean isRotating = false;
    private float startZoomLevel;
    /**
     * Starts as the map rotation at onStart; changed once when rotation mode begins, so the map
     * does not jump.
     */
    private int startRotation;
    /**
     * Scale of the previous update's previous→current delta; 0 means no update has been seen in
     * this gesture.
     */
    private double previousScaleRatio = 0.0d;
    /**
     * Set when rotation begins in compass mode; the next pan re-anchors instead of moving and
     * clears it.
     */
    private boolean needRecenter = false;
    /**
     * Time of the last onUpdate; onEnd runs the fling only if this is at most 100 ms old.
     */
    private long lastEventTime = 0L;

    public RotateGestureHandler(MapController mapController) {
        super(mapController);
    }

    @Override
    public void onStart(MultiTouchGestureDetector detector) {
        // Without a map view nothing is reset, so fields keep the previous gesture's values.
        MapViewInterface mapView = mapController.getMapView();
        if (mapView == null) {
            return;
        }

        MapStatus mapStatus = mapController.getMapStatus();

        ScreenPoint startCenterPoint = detector.startLine.center();
        // The midpoint is truncated to whole pixels before projecting to a geo point.
        anchorPoint = mapView.getProjection().fromPixels((int) startCenterPoint.x, (int) startCenterPoint.y);
        startZoomLevel = mapController.getZoomLevel();
        startRotation = mapStatus.rotation;
        // Cleared so the first update of a new gesture cannot count as a change of scale
        // direction.
        previousScaleRatio = 0.0;
        isRotating = false;
    }

    @Override
    public void onUpdate(MultiTouchGestureDetector detector) {
        this.detector = detector;
        //当前:起始
        currentDelta = new GestureDelta(detector.startLine, detector.currentLine);
        //当前:前一次触摸点
        previousDelta = new GestureDelta(detector.previousLine, detector.currentLine);
        MapStatus mapStatus = mapController.getMapStatus();

        if (mapController.isEnableZoom()) {
            // Zoom is always derived from startZoomLevel and the total scale, so repeated updates
            // do not add up.
            applyZoom(mapStatus);
        }

        if (mapController.is3DGestureEnable() && mapController.getMapControlMode() != MapController.MapControlMode.STREET) {
            if (mapStatus.overlooking == 0 && mapController.isCanTouchMove()) {
                // Panning runs only on an untilted map; rotation is tested on every update that
                // passes the outer check.
                applyCenterPan(mapStatus);
            }
            updateRotation(mapStatus);
        }

        // 根据计算的参数更新底层地图状态 zoom, center, rotation, etc
        mapController.setMapStatus(mapStatus);

        // navi mode listener
        if (mapController.isNaviMode() && mapController.getNaviMapViewListener() != null) {
            mapController.getNaviMapViewListener().onAction(520, null);
        }
        mapController.mapStatusChangeStart();

        //将上次触摸点记录下来用于计算fling时的参数
        if (recentMoves.size() >= 10) {
            recentMoves.poll();
        }
        recentMoves.offer(previousDelta);
        EventBus.getInstance().post(new GestureUpdateEvent());
        lastEventTime = System.currentTimeMillis();
    }

    /**
     * 应用放大缩小效果
     *
     * @param mapStatus 目标地图状态
     */
    private void applyZoom(MapStatus mapStatus) {
        // 缩放级别 = 起始缩放级别 + scale 的对数部分
        float level = startZoomLevel + (float) (Math.log(currentDelta.scale) / Math.log(2.0D));
        mapStatus.level = level;
        // Level is startZoomLevel plus log2 of the total scale, floored at 4 with no upper bound
        // here: start 15 with scale 2 gives 16, scale 0.5 gives 14, and start 5 with scale 0.25
        // gives 3, which becomes 4.
        mapStatus.level = level < 4.0F ? 4.0F : level;
    }

    /**
     * 应用移动效果
     *
     * @param mapStatus 目标地图状态
     */
    private void applyCenterPan(MapStatus mapStatus) {
        //当前center与上次的center比较，移动了则更新xoffset/yoffset
        if (anchorPoint == null) {
            return;
        }
        // Only acts when the fingers moved since the previous event.
        if (Math.abs(previousDelta.offset.dx) > 0 || Math.abs(previousDelta.offset.dy) > 0) {
            ScreenPoint startCenter = detector.startLine.center();
            ScreenPoint movedCenter = detector.currentLine.center();
            // Distance the finger midpoint has moved from its start: a start at (100,100) and a
            // current point at (160,180) give 100, so in compass mode any move shorter than that
            // is ignored.
            double originDistance = Math.sqrt((movedCenter.x - startCenter.x) * (movedCenter.x - startCenter.x) + (movedCenter.y - startCenter.y) * (movedCenter.y - startCenter.y));
            if (MapController.isCompass && originDistance < 100.0d) {
                return;
            }
            // In compass mode, or right after rotation began in it, the map is not moved; the
            // anchor is re-taken under the current midpoint so later pans count from here.
            if (MapController.isCompass || needRecenter) {
                //compass mode or 切换模式
                needRecenter = false;
                EventBus.getInstance().post(new CompassRecenterEvent());

                MapViewInterface mapView = mapController.getMapView();
                if (mapView == null) {
                    return;
                }

                ScreenPoint startCenterPoint = detector.currentLine.center();
                anchorPoint = mapView.getProjection().fromPixels((int) startCenterPoint.x, (int) startCenterPoint.y);
            } else {
                mapStatus.centerPtX = anchorPoint.getLongitude();
                mapStatus.centerPtY = anchorPoint.getLatitude();

                // 更新xoffset/yoffset
                ScreenPoint currentCenter = detector.currentLine.center();
                // Offsets are the current midpoint relative to the screen center, with y negated
                // so up is positive: on a 1080×1920 screen a midpoint at (600,800) gives xOffset
                // 60 and yOffset 160.
                mapStatus.xOffset = (float) (currentCenter.x - mapController.getScreenWidth() / 2);
                mapStatus.yOffset = (float) (currentCenter.y - mapController.getScreenHeight() / 2) * -1.0f;
            }
        }
    }

    /**
     * 应用旋转效果，达到条件以应旋转模式，根据角度
     *
     * @param mapStatus 目标地图状态
     */
    private void updateRotation(MapStatus mapStatus) {
        // For each finger, the absolute angle GestureDelta gives between that finger's move since
        // the previous event and the previous finger line.
        double previousCenterToBottomAngle = new GestureDelta(new Position(detector.previousLine.start, detector.currentLine.start), detector.previousLine).angle;
        previousCenterToBottomAngle = Math.abs(previousCenterToBottomAngle);
        double previousCenterToTopAngle = new GestureDelta(new Position(detector.previousLine.end, detector.currentLine.end), detector.previousLine).angle;
        previousCenterToTopAngle = Math.abs(previousCenterToTopAngle);
        // If the previous and current scale have opposite signs, the update is skipped and
        // previousScaleRatio stays as it was.
        boolean scaleDirectionChanged = (previousScaleRatio != 0) && (previousScaleRatio * previousDelta.scale < 0);
        if (scaleDirectionChanged) {
            return;
        }
        if (isRotating) {
            // rotation 旋转一个 startRot + angle 的角度
            mapStatus.rotation = (int) ((startRotation + currentDelta.angle) % 360);
        } else {
            // 进入旋转模式的一个条件：
            // 本次放大动作，手指和中心的夹角大于一定度数
            // 本次缩小动作，手指和中心的夹角小于一定度数
            boolean rotatePreTop = ((previousDelta.scale < 1.0d && previousCenterToBottomAngle > 60.0d)
                    || (previousDelta.scale > 1.0d && Math.abs(previousCenterToBottomAngle - 180.0d) > 60.0d));
            // Rotation mode needs a finger to move at a wide angle to the line, with 60° as the
            // test for both zoom in and zoom out, and a total angle over 10°, or over 30° in
            // compass mode.
            boolean rotatePreBottom = ((previousDelta.scale > 1.0d && previousCenterToTopAngle > 60.0d) || (previousDelta.scale < 1.0d
                    && Math.abs(previousCenterToTopAngle - 180.0d) > 60.0d));

            if ((rotatePreTop || rotatePreBottom) && Math.abs(currentDelta.angle) > (MapController.isCompass ? 30 : 10)) {
                //进入旋转模式
                isRotating = true;
                mapController.getGestureMonitor().onRotate();
                // 扣除进入旋转模式前已转过的角度，之后按 startRot + angle 计算
                startRotation = (int) (startRotation - currentDelta.angle);
                if (MapController.isCompass) {
                    needRecenter = true;
                    EventBus.getInstance().post(new CompassRecenterEvent());
                }
            }
        }

        previousScaleRatio = previousDelta.scale;
    }

    /**
     * 手势结束时的处理
     *
     * @param detector 手势检测器
     * @param vector   两个触摸点的速度
     */
    @Override
    public void onEnd(MultiTouchGestureDetector detector, Pair<Vector2D, Vector2D> vector) {
        MapViewInterface mapView = mapController.getMapView();
        if (mapView == null) {
            return;
        }

        int x = (int) detector.lastEvent.getX();
        int y = (int) detector.lastEvent.getY();

        // Negative event coordinates are clamped to 0 before packing.
        x = x < 0 ? 0 : x;
        y = y < 0 ? 0 : y;

        double tCenterX = 0;
        double tCenterY = 0;
        GeoPoint point = mapView.getProjection().fromPixels(
                mapController.getScreenWidth() / 2,
                mapController.getScreenHeight() / 2);
        if (point != null) {
            tCenterX = point.getLongitude();
            tCenterY = point.getLatitude();
        }

        // x takes the low 16 bits and y is shifted up 16, since << binds tighter than |: x=300 and
        // y=500 give 300 + 32768000 = 32768300.
        mapController.MapMsgProc(5, 1, x | y << 16, 0, 0, tCenterX, tCenterY, 0.0d, 0.0d);
        mapController.getGestureMonitor().onGestureEnd(mapController.getZoomLevel());
        // A pause of over 100 ms before lifting means no fling.
        if (System.currentTimeMillis() - lastEventTime > 100) {
            return;
        }
        if (mapController.isEnableZoom()) {
            handleFling(mapController.getMapStatus(), detector, vector);
        }
    }

    /**
     * 计算fling时的旋转角度,用于透传fling效果
     *
     * @return fling时追加的旋转角度，未处于旋转模式时为0
     */
    private int computeFlingRotation() {
        int rotation = 0;
        if (isRotating) {
            // Works on a copy so reading by index leaves the queue unchanged for handleFling.
            LinkedList<GestureDelta> recentMovesCopy = new LinkedList<>();
            recentMovesCopy.addAll(this.recentMoves);
            if (recentMovesCopy.size() < 2) {
                return rotation;
            }
            // Uses the second-newest recorded delta: its angle times 8, truncated, then clamped to
            // ±179; an angle of 2.6 gives 20, and 30 gives 240, which becomes 179.
            rotation = (int) (recentMovesCopy.get(recentMovesCopy.size() - 2).angle * 8);
            if (rotation >= 180) {
                rotation = 179;
            } else if (rotation <= -180) {
                rotation = -179;
            }
        }
        return rotation;
    }

    private void rotateMap(MapStatus mapStatus, int rotation) {
        // A zero rotation sends nothing; otherwise the turn is animated over 600 ms.
        if (rotation != 0) {
            mapStatus.rotation = (mapStatus.rotation + rotation) % 360;
            mapController.setMapStatusWithAnimation(mapStatus, 600);
        }
    }

    /**
     * 处理惯性滑动
     *
     * @param mapStatus 目标地图状态
     * @param detector  手势检测器
     * @param vector    两个触摸点的速度
     */
    public void handleFling(MapStatus mapStatus, MultiTouchGestureDetector detector, Pair<Vector2D, Vector2D> vector) {
        if (vector == null) {
            return;
        }
        // fling 旋转透传
        int animRotate = computeFlingRotation();

        // When both fingers move the same way on both axes, only the rotation carry-over is
        // applied and there is no zoom.
        if (0.0d < vector.first.x * vector.second.x && 0.0d < vector.first.y * vector.second.y) {
            // both pointers moving the same direction
            rotateMap(mapStatus, animRotate);
            return;
        }
        // Near-equal speeds on either axis (difference under 1) also mean rotation only.
        if (Math.abs(vector.first.x - vector.second.x) < 1.0d || Math.abs(vector.first.y - vector.second.y) < 1.0d) {
            // pointers moving at nearly the same speed on one axis
            rotateMap(mapStatus, animRotate);
            return;
        }

        //计算触摸点夹角
        double previousCenterToBottomAngle = new GestureDelta(new Position(detector.previousLine.start, detector.currentLine.start), detector.previousLine).angle;
        previousCenterToBottomAngle = Math.abs(previousCenterToBottomAngle);
        double previousCenterToTopAngle = new GestureDelta(new Position(detector.previousLine.end, detector.currentLine.end), detector.previousLine).angle;
        previousCenterToTopAngle = Math.abs(previousCenterToTopAngle);
        // Reads previousDelta and previousScaleRatio as the last onUpdate left them.
        boolean scaleDirectionChanged = (previousScaleRatio != 0) && (previousScaleRatio * previousDelta.scale < 0);

        if (scaleDirectionChanged) {
            // 缩放方向改变时只做旋转透传
            rotateMap(mapStatus, animRotate);
            return;
        }
        //fling时的速度惯性计算，两指速度达到临界值时才做惯性缩放
        float velocity = (float) Math.sqrt(vector.first.x * vector.first.x + vector.second.x * vector.second.x + vector.first.y * vector.first.y + vector.second.y * vector.second.y) * 2.0F;
        // The threshold grows with density: at 480 dpi it is 48000/320 = 150, which 806 passes.
        boolean flingEnoughForScroll = velocity > (SysOSUtil.getInstance().getDensityDPI() * 100) / 320;
        if (!flingEnoughForScroll) {
            return;
        }
        mapStatus.hasAnimation = 1;
        mapStatus.animationTime = 600;

        GestureDelta destinationPoolMax = null;
        GestureDelta destinationPoolMin = null;
        int destinationPoolMaxCount = 0;
        int destinationPoolMinCount = 0;
        int listSize = recentMoves.size();
        // Polls each entry, so after the loop the queue is empty; the early returns before it
        // leave the queue as it was.
        for (int moveIndex = 0; moveIndex < listSize; moveIndex++) {
            GestureDelta sourcePool = recentMoves.poll();
            if (sourcePool == null) {
                continue;
            }
            // 最后一条记录几乎没有缩放时只做旋转透传
            if (recentMoves.isEmpty() && Math.abs(sourcePool.scale - 1.0d) < 0.01d) {
                rotateMap(mapStatus, animRotate);
                return;
            }
            if (sourcePool.scale > 1.0d) {
                destinationPoolMaxCount += 1;
                destinationPoolMax = sourcePool;
            } else {
                destinationPoolMinCount += 1;
                destinationPoolMin = sourcePool;
            }
        }
        // Majority vote on zoom direction, ties going to zoom in; 6 expansions against 4
        // contractions picks the newest expansion.
        GestureDelta gestureDelta = destinationPoolMaxCount >= destinationPoolMinCount ? destinationPoolMax : destinationPoolMin;

        if (gestureDelta != null && Math.abs(gestureDelta.scale - 1.0d) < 0.01d) {
            rotateMap(mapStatus, animRotate);
            return;
        }

        // The same rotation test as updateRotation, applied to the chosen delta, with a 15°
        // threshold outside compass mode.
        boolean rotatePreTop = ((gestureDelta.scale < 1.0d && previousCenterToBottomAngle > 60.0d) || (gestureDelta.scale > 1.0d && Math.abs(previousCenterToBottomAngle - 180.0d) > 60.0d));
        boolean rotatePreBottom = ((gestureDelta.scale > 1.0d && previousCenterToTopAngle > 60.0d) || (gestureDelta.scale < 1.0d && Math.abs(previousCenterToTopAngle - 180.0d) > 60.0d));

        if ((rotatePreTop || rotatePreBottom) && Math.abs(currentDelta.angle) > (MapController.isCompass ? 30 : 15)) {
            rotateMap(mapStatus, animRotate);
            return;
        }
        zoomingIn = gestureDelta.scale > 1.0D;
        // Zoom change grows with speed and is capped at 2 levels: at 480 dpi the divisor is about
        // 1667, so a velocity of 806 gives about 0.48.
        float scaledValue = velocity / (800000 / SysOSUtil.getInstance().getDensityDPI());
        if (scaledValue > 2.0F) {
            scaledValue = 2.0F;
        }
        if (!zoomingIn) {
            // 缩小
            mapStatus.level -= scaledValue;
        } else {
            mapStatus.level += scaledValue;
        }

        float level = mapStatus.level;
        // The result is again floored at level 4.
        mapStatus.level = level < 4.0F ? 4.0F : level;

        if (0 != animRotate) {
            mapStatus.rotation = (mapStatus.rotation + animRotate) % 360;
        }
        // Pushed with hasAnimation 1 and animationTime 600, as set above.
        mapController.setMapStatus(mapStatus);
    }
}
