/*
 * Defines byte-count callbacks for upload and download, plus a no-op adapter and a listener that
 * turns counts into throttled percentages. RxSimpleProgressListener keeps its own last-callback
 * times, so its throttling state carries across every transfer it is given. Subclasses override
 * the progress methods and may change getMinTimeInterval().
 */
package com.dortefen.commoncode.network.rx;

public interface RxCountListener {

    /**
     * 上传数据发生变化
     *
     * @param currentBytes
     * @param totalBytes
     */
    void onUploadChange(long currentBytes, long totalBytes);

    /**
     * 下载数据发生变化
     *
     * @param currentBytes
     * @param totalBytes
     */
    void onDownloadChange(long currentBytes, long totalBytes);

    /**
     * Empty implementations so callers override only the side they need.
     */
    class RxSimpleCountListenerAdapter implements RxCountListener {

        @Override
        public void onUploadChange(long currentBytes, long totalBytes) {
        }

        @Override
        public void onDownloadChange(long currentBytes, long totalBytes) {
        }
    }

    class RxSimpleProgressListener extends RxSimpleCountListenerAdapter implements RxProgressListener {

        /**
         * Zero means no progress has been reported yet, so the first callback always fires.
         */
        private long lastUploadTime = 0;
        private long lastDownloadTime = 0;

        @Override
        public void onUploadProgress(int progress) {
        }

        @Override
        public void onDownloadProgress(int progress) {
        }

        /**
         * Final so the throttling cannot be bypassed; the percent is currentBytes * 100 /
         * totalBytes truncated, so 512 of 2048 gives 25. Inside the interval a completed count
         * still reports 100 at once, and other updates inside the interval are dropped.
         */
        @Override
        public final void onUploadChange(long currentBytes, long totalBytes) {
            if (lastUploadTime == 0) {
                lastUploadTime = System.currentTimeMillis();
                onUploadProgress((int) (currentBytes * 100 / totalBytes));
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastUploadTime >= getMinTimeInterval()) {
                    onUploadProgress((int) (currentBytes * 100 / totalBytes));
                    lastUploadTime = currentTime;
                } else if (currentBytes >= totalBytes) {
                    onUploadProgress(100);
                    lastUploadTime = currentTime;
                }
            }
        }

        /**
         * Same throttling as onUploadChange, with its own timestamp so upload and download do not
         * throttle each other.
         */
        @Override
        public final void onDownloadChange(long currentBytes, long totalBytes) {
            if (lastDownloadTime == 0) {
                lastDownloadTime = System.currentTimeMillis();
                onDownloadProgress((int) (currentBytes * 100 / totalBytes));
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastDownloadTime >= getMinTimeInterval()) {
                    onDownloadProgress((int) (currentBytes * 100 / totalBytes));
                    lastDownloadTime = currentTime;
                } else if (currentBytes >= totalBytes) {
                    onDownloadProgress(100);
                    lastDownloadTime = currentTime;
                }
            }
        }

        /**
         * 两次回调的时间间隔,以此减少回调次数,默认为1000,
         * 当onUploadProgress或onDownloadProgress回调到100%时,则会立即回调
         */
        public long getMinTimeInterval() {
            return 1000;
        }
    }

    interface RxProgressListener {
        void onUploadProgress(int progress);

        void onDownloadProgress(int progress);
    }
}
