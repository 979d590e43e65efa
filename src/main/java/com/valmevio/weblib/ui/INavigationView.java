/*
 * Declares navigation-bar controls for a web screen: hiding or showing right-side buttons, binding
 * a menu with a click listener, and back, close and swipe-back support.
 */
package com.valmevio.weblib.ui;

import com.valmevio.weblib.bean.MenuBean;
import com.valmevio.weblib.listerens.WebNavBarListener;

public interface INavigationView {

    void hideRightBtn();

    void hideShareBtn();

    void hideAiBtn();

    void showRightBtn();

    void showRightBtn(MenuBean menu, WebNavBarListener listener);

    void supportGoBack(boolean canGoBack);

    void supportCloseWeb();

    void supportSwipeBack(boolean canSwipeBack);
}
