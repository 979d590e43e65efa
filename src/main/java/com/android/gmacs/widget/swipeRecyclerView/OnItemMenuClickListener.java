package com.android.gmacs.widget.swipeRecyclerView;

/**
 * A menu button of an item was tapped; position is the item's position in the list's adapter.
 */
public interface OnItemMenuClickListener {
    void onItemClick(SwipeMenuBridge menuBridge, int position);
}
