package com.dortefen.rn.debug;

/**
 * Events of the debug helper, sent on RxDataManager's bus.
 */
public final class DevEvent {
    private DevEvent() {
    }

    /**
     * Asks the page in debug mode to reload its bundle from the packager.
     */
    public static class ReloadEvent {
    }
}
