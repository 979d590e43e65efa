/*
 * Wraps a BottomSheetDialog around one FrameLayout that serves as its content; callers put views
 * into that container and take them out of it instead of calling setContentView themselves.
 */
package com.dortefen.college.scanner.impl.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet that shows one view handed to it (addSub), replaced by the next (removeSub first).
 */
public class BottomSheet extends BottomSheetDialog {
    private final FrameLayout container;

    public BottomSheet(Activity activity) {
        super(activity);
        container = new FrameLayout(activity);
        setContentView(container);
    }

    public void addSub(View view) {
        if (view == null) {
            return;
        }
        // A view still attached elsewhere is detached first, because adding a view that already
        // has a parent throws IllegalStateException.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void removeSub() {
        container.removeAllViews();
    }
}
