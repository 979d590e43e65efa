package com.dortefen.rn.switcher;

/**
 * Which bundle-update server RNUpdateBean.Request asks: 0 release, 1 test, 2..6 the parallel test
 * servers alpha..epsilon, 7 universal release, 8 universal test. Process-wide, 0 until switched.
 */
public class RNHostSwitcher {

    private static class Holder {
        private static final RNHostSwitcher instance = new RNHostSwitcher();
    }

    private volatile int state;

    public static RNHostSwitcher getInstance() {
        return Holder.instance;
    }

    private RNHostSwitcher() {
    }

    public int state() {
        return state;
    }

    public void switchState(int state) {
        this.state = state;
    }
}
