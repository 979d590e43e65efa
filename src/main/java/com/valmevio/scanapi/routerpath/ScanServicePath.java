package com.valmevio.scanapi.routerpath;

/**
 * Service paths for the scanner module, all under the college scheme and the scanner host.
 */
public class ScanServicePath {

    //loading of scan_host module
    public static final String LOADING = "college://scanner/loading";

    //open scan_host Activity
    public static final String OPEN_SCANNER = "college://scanner/openScanner";
    //pop scan_host Activity
    public static final String POP_VIEW = "college://scanner/popView";
    //create bar/qrcode
    public static final String CREATE_QR = "college://scanner/createQR";
    //open the createQR Activity
    public static final String OPEN_CREATE_QR = "college://scanner/openCreateQR";
    /**
     * Clock-in entry point under the same scanner host.
     */
    public static final String CLOCK_IN = "college://scanner/clockIn";
}
