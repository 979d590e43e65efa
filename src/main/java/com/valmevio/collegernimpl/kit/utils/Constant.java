/*
 * Shared string keys for the kit; each constant's value is identical to its own name, so the value
 * alone identifies the key.
 */
package com.valmevio.collegernimpl.kit.utils;

public class Constant {
    public static final String KEY_ACTIVITY_ANIM = "KEY_ACTIVITY_ANIM";
    public static final String KEY_MOUDLE_OVERRIDE = "KEY_MOUDLE_OVERRIDE";
    public static final String KEY_ADD_SAME_MOUDLE_OVERRIDE = "KEY_ADD_SAME_MOUDLE_OVERRIDE";
    public static final String KEY_RN_INIT_SP = "KEY_RN_INIT_SP";
    public static final String KEY_ASYNC_UPDATE = "KEY_ASYNC_UPDATE";
}
