package com.dortefen.wos.api;

/**
 * Stand-in for the WOS upload SDK (com.dortefen.wos, not served by any registry): one upload task
 * as the manager tracks it.
 */
public interface WUploader {

    String getTaskId();

    /**
     * True once the task has ended: uploaded, failed or cancelled.
     */
    boolean isFinish();

    /**
     * Stops the task; false when it had already ended.
     */
    boolean cancel();
}
