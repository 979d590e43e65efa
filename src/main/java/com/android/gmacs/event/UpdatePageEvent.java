package com.android.gmacs.event;

/**
 * Page state of the talk list: 1 while the anonymous sub-list shows, 0 when back on the main list.
 */
public class UpdatePageEvent {
    private final int status;

    public UpdatePageEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
