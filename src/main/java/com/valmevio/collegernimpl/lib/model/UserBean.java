/*
 * Empty model class with no fields or methods.
 */
package com.valmevio.collegernimpl.lib.model;

public class UserBean {
}
