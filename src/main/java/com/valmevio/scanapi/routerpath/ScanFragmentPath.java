/*
 * An empty public class that declares no fields, constructors or methods.
 */
package com.valmevio.scanapi.routerpath;

public class ScanFragmentPath {
}
