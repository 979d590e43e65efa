package com.dortefen.rn.switcher;

/**
 * Whether RN pages load in debug mode (bundle from the packager, developer support) or release
 * mode (downloaded bundles). Process-wide, off until turned on.
 */
public class RNDebugSwitcher {

    private static class Holder {
        private static final RNDebugSwitcher instance = new RNDebugSwitcher();
    }

    private volatile boolean debug;

    public static RNDebugSwitcher getInstance() {
        return Holder.instance;
    }

    private RNDebugSwitcher() {
    }

    public boolean isDebug() {
        return debug;
    }

    public void turnOn() {
        debug = true;
    }

    public void turnOff() {
        debug = false;
    }
}
