package com.dortefen.wrtc.metrics;

/**
 * Byte totals of the audio streams at the last stats report, the base for the next bitrate.
 */
public class AudioStatsCounter {

    private long sentBytes;
    private long receivedBytes;

    public long getSentBytes() {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }
}
