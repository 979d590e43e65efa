// Stand-in for com.cpiz.android.bubbleview.BubblePopupWindow (cpiz BubbleView, served by no registry
// reachable here). Only the members weblib's WebActivity calls: isShowing() and dismiss(), both
// inherited from PopupWindow.
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.widget.PopupWindow;

public class BubblePopupWindow extends PopupWindow {

    public BubblePopupWindow(Context context) {
        super(context);
    }
}
