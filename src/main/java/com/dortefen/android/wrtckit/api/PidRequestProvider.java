package com.dortefen.android.wrtckit.api;

/**
 * IP 呼叫 pid 请求，由宿主提供
 */
public interface PidRequestProvider {

    /**
     * Requests the pid of the callee; the host answers through listener.onGetPid.
     *
     * @param from     callee id
     * @param listener where the result goes
     */
    void onRequestPid(String from, GetPidListener listener);

    interface GetPidListener {
        /**
         * @param code 0 success, 50013 callee has no phone number, other codes fail with msg
         * @param msg  error text
         * @param from callee id the pid was requested for
         * @param pid  empty unless code is 0
         */
        void onGetPid(int code, String msg, String from, String pid);
    }
}
