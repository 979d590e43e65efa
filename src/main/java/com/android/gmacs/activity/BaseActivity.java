package com.android.gmacs.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.gmacs.R;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.TitleBar;

/**
 * Base of the chat kit's screens. setContentView puts a title bar (the default TitleBar, or the
 * layout given to setTitleBarLayout) above the content, then checks the launching intent
 * (parseIntent; a bad intent closes the screen) and runs initView and initData. clientIndex, the
 * IM client the screen works with, comes from the intent extra "clientIndex" (0 by default).
 */
public abstract class BaseActivity extends AppCompatActivity {

    public final String TAG = getClass().getSimpleName();
    protected final String logTag = TAG;

    public int clientIndex;
    /**
     * The default title bar; null when a custom title bar layout is used.
     */
    public TitleBar titleBar;
    /**
     * The custom title bar set with setTitleBarLayout, else the default title bar.
     */
    protected View titleBarView;
    /**
     * Title bar and content together.
     */
    protected View rootView;
    protected boolean isExiting;

    private int titleBarLayoutId;
    private boolean backEnabled = true;
    private boolean titleBarHidden;
    private boolean titleBarOverlay;
    private boolean immersive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientIndex = getIntent().getIntExtra("clientIndex", 0);
        if (UIKitEnvi.appContext == null) {
            UIKitEnvi.initialize(getApplicationContext());
        }
    }

    /**
     * A layout of its own for the title bar; call before setContentView.
     */
    protected void setTitleBarLayout(int layoutId) {
        titleBarLayoutId = layoutId;
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup root;
        if (titleBarOverlay) {
            root = new FrameLayout(this);
        } else {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            root = linearLayout;
        }
        View content = inflater.inflate(layoutResID, root, false);
        if (titleBarLayoutId != 0) {
            titleBarView = inflater.inflate(titleBarLayoutId, root, false);
        } else {
            titleBar = new TitleBar(this);
            titleBar.setBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            titleBar.backView.setVisibility(backEnabled ? View.VISIBLE : View.GONE);
            titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.titlebar_height)));
            titleBarView = titleBar;
        }
        if (titleBarOverlay) {
            root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(titleBarView);
        } else {
            root.addView(titleBarView);
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        if (titleBarHidden) {
            titleBarView.setVisibility(View.GONE);
        }
        if (immersive) {
            initImmersiveTitleBar();
        }
        rootView = root;
        super.setContentView(root);
        if (getTitle() != null && titleBar != null) {
            titleBar.setTitle(getTitle());
        }
        if (!parseIntent(getIntent())) {
            finish();
            return;
        }
        initView();
        initData();
    }

    /**
     * Checks the launching intent; false closes the screen before initView.
     */
    protected boolean parseIntent(Intent intent) {
        return true;
    }

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    /**
     * Whether the title bar shows its back button (closing the screen). Call before setContentView.
     */
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        if (titleBar != null) {
            titleBar.backView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False lays the title bar over the content instead of above it. Call before setContentView.
     */
    public void configureTitleBar(boolean aboveContent) {
        titleBarOverlay = !aboveContent;
    }

    /**
     * Content drawn under a translucent status bar; the title bar is moved down by the status bar
     * height.
     */
    public void setImmersiveEnabled(boolean enabled) {
        immersive = enabled;
        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void initImmersiveTitleBar() {
        if (titleBarView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            titleBarView.setPadding(0, UIKitEnvi.statusBarHeight, 0, 0);
            ViewGroup.LayoutParams params = titleBarView.getLayoutParams();
            if (params != null && params.height > 0) {
                params.height += UIKitEnvi.statusBarHeight;
            }
        }
    }

    public void setTitleBarEnabled(boolean enabled) {
        if (titleBarView != null) {
            titleBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Whether the title bar starts hidden. Call before setContentView.
     */
    public void hideTitleBar(boolean hidden) {
        titleBarHidden = hidden;
    }

    public void hideTitleBar() {
        if (titleBarView != null) {
            titleBarView.setVisibility(View.GONE);
        }
    }

    public void showTitleBar() {
        if (titleBarView != null) {
            titleBarView.setVisibility(View.VISIBLE);
        }
    }
}
