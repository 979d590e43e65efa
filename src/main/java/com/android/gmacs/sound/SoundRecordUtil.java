/*
 * Turns a screen's touch stream into start, cancel-mark and stop calls on a SoundRecord,
 * relabelling the record view as the gesture goes. Two static flags carry the gesture between
 * events. tracking is set only when a press inside the shown view had the permission and
 * startRecord returned true. cancelling follows which side of the cancel line the finger is on.
 * MOVE, UP and CANCEL do nothing unless tracking is set, and destroy clears both flags.
 */
package com.android.gmacs.sound;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;

/**
 * The hold-to-talk gesture, fed with every touch of the chat screen: pressing the record button
 * starts recording, sliding the finger well above it marks the recording for cancelling, lifting
 * the finger sends (or drops) it.
 */
public class SoundRecordUtil {

    /**
     * Distance in dip above the view's top edge past which a move marks the recording for
     * cancelling. Example: if this comes to 150 px and the view's top is at screen y 1000, a
     * finger at raw y 849 cancels and one at 850 does not.
     */
    private static final int CANCEL_DISTANCE_DIP = 50;
    private static boolean tracking;
    private static boolean cancelling;

    public static void dispatchTouchEvent(MotionEvent event, SoundRecord record, View recordView) {
        if (record == null || recordView == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test compares screen coordinates from contains, so it works wherever the
                // view sits in the window. Without the permission the press is dropped and the
                // flags are left as they were.
                if (recordView.isShown() && contains(recordView, event)) {
                    if (ContextCompat.checkSelfPermission(recordView.getContext(), Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    tracking = record.startRecord();
                    cancelling = false;
                    if (tracking) {
                        setLabel(recordView, "松开 结束");
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    int[] location = new int[2];
                    recordView.getLocationOnScreen(location);
                    // Raw screen y is compared with the view's screen top, so the cancel line
                    // moves with the view.
                    boolean cancel = event.getRawY() < location[1] - GmacsUtils.dipToPixel(CANCEL_DISTANCE_DIP);
                    // The label changes only when the finger crosses the line, not on every move.
                    if (cancel != cancelling) {
                        cancelling = cancel;
                        setLabel(recordView, cancel ? "松开手指，取消发送" : "松开 结束");
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    // A system CANCEL never sends. A recording under one second still sends; only
                    // the toast is added here.
                    boolean send = !cancelling && event.getActionMasked() == MotionEvent.ACTION_UP;
                    if (send && record.getRecordSeconds() < 1) {
                        ToastUtil.showToast("说话时间太短");
                    }
                    record.stopRecord(send);
                    setLabel(recordView, "按住 说话");
                }
                break;
            default:
                break;
        }
    }

    private static boolean contains(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private static void setLabel(View recordView, String text) {
        if (recordView instanceof TextView) {
            ((TextView) recordView).setText(text);
        }
    }

    public static void destroy() {
        tracking = false;
        cancelling = false;
    }
}
