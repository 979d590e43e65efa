/*
 * Holds the scan type value that selects the alternate scanner layout.
 */
package com.dortefen.college.scanner.impl;

public class GlobalConstant {


    public static String jinjiangType = "jinjiang";

}
