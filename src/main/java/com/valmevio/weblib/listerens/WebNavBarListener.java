/*
 * Callback receiving the clicked view, its position and the item's key.
 */
package com.valmevio.weblib.listerens;

import android.view.View;

public interface WebNavBarListener {
    void onItemClick(View view, int position, String key);
}
