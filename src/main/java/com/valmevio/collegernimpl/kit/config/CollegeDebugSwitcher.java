/*
 * Keeps one process-wide integer debug state in a lazily created singleton; setState stores the
 * value in memory and then writes it synchronously to persistent storage, while getState reads
 * only the in-memory field.
 */
package com.valmevio.collegernimpl.kit.config;

import com.dortefen.rx.RxDataManager;

public class CollegeDebugSwitcher {

    public static final int STATE_DEFAULT = 3;
    public static final int STATE_ALT = 4;
    public static final int STATE_OTHER = 5;

    public static final String VERSION_CODE = "184";


    /**
     * Class loading creates the instance once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class RNDebugSwitcherHolder {
        private static CollegeDebugSwitcher instance = new CollegeDebugSwitcher();
    }

    private static final String STATE_KEY = "COLLEGE_DEBUG_STATE";

    private int state = STATE_DEFAULT;

    public static CollegeDebugSwitcher getInstance() {
        return RNDebugSwitcherHolder.instance;
    }

    private CollegeDebugSwitcher() {
    }

    public void setState(int state) {

        this.state = state;
            RxDataManager.getInstance().createSPPersistent().putIntSync(getStateKey(), this.state);
    }
    private String getStateKey() {
        return STATE_KEY;
    }

    public int getState() {
        return state;
    }
}
