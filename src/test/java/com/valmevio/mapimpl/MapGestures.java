/*
 * Builds MotionEvents with MotionEvent.obtain and sends them to a view. twoFingersMove and twist
 * only work out the two finger paths and then hand them to twoFingers, which sends the touch
 * sequence with timestamps 10 ms apart. Pointer ids follow argument order, so id 0 is always the
 * first finger.
 */
package com.valmevio.mapimpl;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sends a two-finger gesture to a view as the touch screen does: first finger down, second finger
 * down, moves 10 ms apart, second finger up, first finger up. Each finger starts at its point and
 * then goes through the given positions.
 */
final class MapGestures {
    private MapGestures() {
    }

    /**
     * firstPath and secondPath must be the same length, or a shorter secondPath throws
     * ArrayIndexOutOfBoundsException. With empty paths, no moves are sent and the fingers lift at
     * their start points.
     */
    static void twoFingers(View view, float[] first, float[] second, float[][] firstPath, float[][] secondPath) {
        long down = SystemClock.uptimeMillis();
        long time = down;
        view.dispatchTouchEvent(event(down, time, MotionEvent.ACTION_DOWN, first));
        time += 10;
        // Shifting index 1 into the action marks the second pointer as the one going down; the
        // event carries both points.
        view.dispatchTouchEvent(event(down, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
        // a and b keep the last positions, so the up events are sent where the fingers stopped.
        float[] a = first;
        float[] b = second;
        for (int i = 0; i < firstPath.length; i++) {
            a = firstPath[i];
            b = secondPath[i];
            time += 10;
            view.dispatchTouchEvent(event(down, time, MotionEvent.ACTION_MOVE, a, b));
        }
        time += 10;
        // Lifts pointer 1; this event still reports both pointers, and the final ACTION_UP reports
        // only the first.
        view.dispatchTouchEvent(event(down, time, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b));
        time += 10;
        view.dispatchTouchEvent(event(down, time, MotionEvent.ACTION_UP, a));
    }

    /** Both fingers move by the same steps from their start. */
    static void twoFingersMove(View view, float[] first, float[] second, int steps, float[] firstStep, float[] secondStep) {
        float[][] firstPath = new float[steps][];
        float[][] secondPath = new float[steps][];
        for (int i = 0; i < steps; i++) {
            // Step i is scaled by i + 1, so the last point is start + steps * step; for example, 8
            // steps of 15 end 120 px from the start.
            firstPath[i] = new float[]{first[0] + firstStep[0] * (i + 1), first[1] + firstStep[1] * (i + 1)};
            secondPath[i] = new float[]{second[0] + secondStep[0] * (i + 1), second[1] + secondStep[1] * (i + 1)};
        }
        twoFingers(view, first, second, firstPath, secondPath);
    }

    /** The fingers turn about a centre by degreesPerStep, spreading a pixel a step. */
    static void twist(View view, float centerX, float centerY, float radius, int steps, double degreesPerStep) {
        float[][] firstPath = new float[steps][];
        float[][] secondPath = new float[steps][];
        for (int i = 0; i < steps; i++) {
            // Step i is at degreesPerStep * (i + 1), so 4 degrees a step reaches 40 degrees at
            // step 10.
            double angle = Math.toRadians(degreesPerStep * (i + 1));
            float r = radius + i + 1;
            // The two fingers stay opposite each other through the centre; their start points sit
            // at angle zero, level on either side.
            firstPath[i] = new float[]{centerX - r * (float) Math.cos(angle), centerY - r * (float) Math.sin(angle)};
            secondPath[i] = new float[]{centerX + r * (float) Math.cos(angle), centerY + r * (float) Math.sin(angle)};
        }
        twoFingers(view, new float[]{centerX - radius, centerY}, new float[]{centerX + radius, centerY}, firstPath, secondPath);
    }

    private static MotionEvent event(long down, long time, int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // The id equals the point's index, so each finger keeps its id across all events.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // After the pointer data come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, points.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
