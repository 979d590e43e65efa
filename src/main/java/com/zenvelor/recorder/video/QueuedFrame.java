/*
 * Pairs a recorder frame with its timestamp, size, sequence and tag.
 */
package com.zenvelor.recorder.video;

import com.zenvelor.core.recorder.BaseFrame;

public class QueuedFrame {
    String tag;
    int width;
    int height;
    int sequence;
    long timestamp;

    BaseFrame frame;
}
