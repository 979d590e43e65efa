/*
 * Empty class with no members or route constants.
 */
package com.valmevio.pushapi.routerpath;

public class PushActivityPath {
}
