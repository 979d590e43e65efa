/*
 * Gives access to the host Activity and a web screen's widgets: close button, title, progress bar,
 * bridge WebView, app bar and error message view.
 */
package com.valmevio.weblib.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.valmevio.jslibrary.BridgeWebView;

/**
 * webView框架 View
 */
public interface IMainView {

    Activity getContext();

    //关闭按钮
    ImageButton getCloseButton();

    //标题
    TextView getTitleTV();

    //加载进度条
    ProgressBar getProgressBar();

    //加载内容视图
    BridgeWebView getWebView();

    // appBarLayout
    AppBarLayout getAppBarLayout();

    View getErrorMessageView();


}
