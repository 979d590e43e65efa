package com.android.gmacs.widget.swipeRecyclerView;

/**
 * The menu button that was tapped, and a way to close its menu.
 */
public class SwipeMenuBridge {

    public static final int RIGHT_DIRECTION = -1;

    private final SwipeMenuLayout menuLayout;
    private final int direction;
    private final int position;

    SwipeMenuBridge(SwipeMenuLayout menuLayout, int direction, int position) {
        this.menuLayout = menuLayout;
        this.direction = direction;
        this.position = position;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * The button's index in its menu.
     */
    public int getPosition() {
        return position;
    }

    public void closeMenu() {
        menuLayout.close();
    }
}
