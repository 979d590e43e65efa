/*
 * Menu model pairing a list of MenuItemBean with a layout direction, "vertical" or "horizontal".
 */
package com.valmevio.weblib.bean;

import java.util.ArrayList;

public class MenuBean {

    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";

    public ArrayList<MenuItemBean> menu;
    public String type = VERTICAL;//horizontal/vertical Default:vertical

    /**
     * The type argument always replaces the vertical default, so passing null leaves type null.
     */
    public MenuBean(ArrayList<MenuItemBean> menu, String type) {
        this.menu = menu;
        this.type = type;
    }

    public String getDirectionType() {
        return type;
    }

    public void setDirectionType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<MenuItemBean> getItemData() {
        return menu;
    }

    public void setItemData(ArrayList<MenuItemBean> data) {
        this.menu = data;
    }

}
