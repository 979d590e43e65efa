package com.dortefen.loginsdk.thirdapi.bioauth;

/**
 * Shared with the biometric module: the address getter BioAuth sets on inject, and the codes of
 * BioAuth.isReady (1 device supports, 2 enrolled, 3 not frozen, 4 server supports).
 */
public class BiometricConstants {
    public static final int QUERY_DEVICE_SUPPORT = 1;
    public static final int QUERY_ENROLLED = 2;
    public static final int QUERY_NOT_FROZEN = 3;
    public static final int QUERY_SERVER_SUPPORT = 4;

    public static volatile IBioAuthGetterBridge getter;
}
