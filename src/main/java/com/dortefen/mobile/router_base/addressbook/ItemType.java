/*
 * Three item kinds; declaration order fixes their ordinals at 0, 1 and 2.
 */
package com.dortefen.mobile.router_base.addressbook;

public enum ItemType {

    CONTACT,
    DEPT,
    GROUP;
}
