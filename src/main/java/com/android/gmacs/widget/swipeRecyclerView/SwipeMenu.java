package com.android.gmacs.widget.swipeRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed on one side of an item.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public boolean hasMenuItems() {
        return !items.isEmpty();
    }
}
