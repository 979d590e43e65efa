package com.android.gmacs.widget.swipeRecyclerView;

/**
 * Fills the left and right swipe menus of an item of the given view type.
 */
public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType);
}
