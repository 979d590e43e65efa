/*
 * Class with only an empty static method named xixi and no fields.
 */
package com.valmevio.scanapi.routerpath;

public class ScanActivityPath {
    public static void xixi() {
    }

}
