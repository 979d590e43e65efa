/*
 * Declares a class with no fields, no methods and no route annotation.
 */
package com.valmevio.collegernimpl.provider;

public class SetCookieProvider {

}
