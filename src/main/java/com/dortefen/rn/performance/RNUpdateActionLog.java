/*
 * Writes one action-log entry under the "rn_update" module through WubaRNManager. The entry marks
 * that a bundle entered the loading flow and carries the bundle id and the load mode as extra
 * fields.
 */
package com.dortefen.rn.performance;

import androidx.annotation.NonNull;

import com.dortefen.rn.WubaRNManager;

import java.util.HashMap;

public final class RNUpdateActionLog {

    private RNUpdateActionLog() {

    }

    private static final String MODULE_NAME = "rn_update";
    private static final String BUNDLE_ID_KEY = "bundleid";
    private static final String MODE_KEY = "mode";

    /**
     * 进入加载流程
     */
    public static void in(final String mode, @NonNull final String bundleId) {
        // The map is an anonymous HashMap subclass filled by an instance initializer. It declares
        // a serialVersionUID because HashMap is Serializable.
        WubaRNManager.getInstance().writeActionLog(MODULE_NAME, "in", "-", new HashMap<String, Object>() {
            private static final long serialVersionUID = -4652365414329113590L;

            {
                put(BUNDLE_ID_KEY, bundleId);
                put(MODE_KEY, mode);
            }
        });
    }

}
