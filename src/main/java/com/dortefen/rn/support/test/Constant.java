/*
 * Names the shared preferences file and the keys under which the RN test screen stores its custom
 * protocol and bundle id.
 */
package com.dortefen.rn.support.test;

public final class Constant {
    public static final String SP_NAME_RN_INIT = "KEY_RN_INIT_SP";

    public static final String DEBUG_CUSTOM_PROTOCOL_KEY = "debug_custom_protocol";

    public static final String TEST_BUNDLE_ID_KEY = "test_bundle_id";

    private Constant() {
    }
}
