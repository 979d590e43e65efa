package com.telnetor.sdk.widget;

import android.content.Context;

/**
 * 列表分割线: androidx's DividerItemDecoration (the theme's listDivider between rows).
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
