/*
 * Hosts a web page inside a toolbar screen with a title, close and go-back buttons, an error view,
 * and right-side buttons that are either two icons or one icon with a popup menu. onCreate and
 * onNewIntent resolve a DefaultConfig from the intent, share it through the ConfigCache singleton,
 * and apply full screen before the rest of setup. initData binds this activity as both view
 * interfaces to the config and its web logic, then runs the config's create, web view setup and
 * URL load in that order. The config and logic call back through the getters and show/hide
 * methods, while back presses, clicks and lifecycle events are forwarded to the config.
 */
package com.valmevio.weblib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.google.android.material.appbar.AppBarLayout;
import com.valmevio.basekit.kit.basekit.BaseActivity;
import com.valmevio.weblib.bean.MenuBean;
import com.valmevio.weblib.bean.MenuItemBean;
import com.valmevio.weblib.exception.NoWebConfigException;
import com.valmevio.weblib.listerens.WebNavBarListener;
import com.valmevio.weblib.utils.ScreenUtil;
import com.valmevio.weblib.utils.utils;
import com.valmevio.weblib.weblogic.DefaultWebLogic;
import com.valmevio.weblib.webview.commonconfig.DefaultConfig;
import com.valmevio.weblib.webview.configcache.ConfigCache;
import com.valmevio.weblib.webview.core.CollegeWebView;
import com.dortefen.mobile.annotation.Route;
import com.dortefen.mobile.plugin.weblib.R;

import java.util.ArrayList;
import java.util.Objects;

@Route(path = "mis://web/WebActivity")
public class WebActivity extends BaseActivity implements View.OnClickListener, IMainView, INavigationView {
    public CollegeWebView mWebView;
    public DefaultConfig mWebConfig;
    public RelativeLayout mTitleBarLayout;
    public FrameLayout mFrameLayoutWebView;
    public TextView mTitleTV;
    public ProgressBar mProgressBar;
    public ImageButton mCloseIB, mGoBackBtn;
    public ViewStub mErrorMessageView;

    //添加右上角分享按钮
    public ImageView anyNavImageView;
    /**
     * Rightmost title-bar button; it shows one item's icon, or the add icon tagged "ClickMore"
     * that opens menuView, and its tag is the key handed to the listener.
     */
    public ImageView navKeyImageView;
    /**
     * Built only by initPopMenu when a vertical menu has more than one item, so it stays null
     * until then.
     */
    public MenuView menuView;
    /**
     * Receives right-button clicks; hideRightBtn and resetNavBar clear it, after which those
     * clicks are ignored.
     */
    public WebNavBarListener mNavBarListener;
    public LinearLayout rightButtons;
    public Toolbar toolbar;
    /**
     * Maps item keys to bundled drawables for items without an icon URL; filled in initData and
     * cleared in onDestroy.
     */
    public ArrayMap<String, Integer> iconMap = new ArrayMap<>();
    public BubblePopupWindow bubblePopupWindow;

    public AppBarLayout mAppBarLayout;

    /**
     * Stores the config under "webConfig", the key initWebConfig checks before building a config
     * from the intent.
     */
    public static Intent newIntent(Context context, DefaultConfig defaultConfig) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("webConfig", defaultConfig);
        return intent;
    }

    @Override
    public int getLayoutId() {
        return R.layout.wuba_act_web_layout_white_title;
    }

    @Override
    public void initViewModel() {

    }

    @Override
    public void initView() {
        // The action bar title and home-as-up are turned off and insets zeroed so the custom
        // layout inside the toolbar fills it and supplies the only title.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setContentInsetsAbsolute(0, 0);
        // Must run before the listener setup below, because it assigns mCloseIB, navKeyImageView
        // and anyNavImageView.
        initToolBar();
        mWebView = findViewById(R.id.plugin_web_view);
        mGoBackBtn = findViewById(R.id.app_common_title_bar_goback_btn);
        mProgressBar = findViewById(R.id.progressbar);
        mFrameLayoutWebView = findViewById(R.id.framelayout_webview);
        // A ViewStub can be inflated only once, so inflation and the retry listener happen only
        // while the field is still null.
        if (mErrorMessageView == null) {
            mErrorMessageView = findViewById(R.id.error_layout);
            mErrorMessageView.inflate().findViewById(R.id.web_cl_error).findViewById(R.id.web_iv_error).setOnClickListener(this::onRetryClick);
        }
        mErrorMessageView.setVisibility(View.GONE);

        mCloseIB.setOnClickListener(this);
        navKeyImageView.setOnClickListener(this);
        anyNavImageView.setOnClickListener(this);
        mGoBackBtn.setOnClickListener(this);
        // Close button visibility follows uiConfig.canCloseWeb; the swipe-back call does nothing
        // in this class.
        supportCloseWeb();
        supportSwipeBack(mWebConfig.uiConfig.canSwipeBack);
    }

    /**
     * Clicking the error image asks the config to reload the page.
     */
    private void onRetryClick(View view) {
        mWebConfig.onReload();
    }

    @Override
    public void initData() {
        // Both the config and its logic are bound before onCreate, so they can reach the views;
        // web view settings and clients are then set before the URL is loaded.
        mWebConfig.bindView(this, this);
        mWebConfig.webLogic.bindView(this, this);
        if (!TextUtils.isEmpty(mWebConfig.title)) {
            mTitleTV.setText(mWebConfig.title);
        }
        mWebConfig.onCreate();
        mWebConfig.setWebViewInit();
        mWebConfig.setWebViewClient();
        mWebConfig.setWebChromeClient();
        mWebConfig.initUrl(mWebConfig.url);
        // With a transparent title bar the web container gets full-size params with zero margins,
        // so the page extends under the bar.
        if (mWebConfig.uiConfig.titleBarTransparent) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            mFrameLayoutWebView.setLayoutParams(layoutParams);
            mTitleBarLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Keys a menu item may use to pick a bundled icon when it has no icon URL.
        iconMap.put("share", R.drawable.web_icon_black_share);
        iconMap.put("edit", R.drawable.web_icon_black_edit);
        iconMap.put("pay", R.drawable.web_icon_black_pay);
        iconMap.put("play", R.drawable.web_icon_black_play);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resetNavBar();
            if (mWebConfig != null) {
                mWebConfig.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        initWebConfig();
        if (mWebConfig.uiConfig.fullScreen) {
            utils.fullScreen(WebActivity.this);
        }
        super.onNewIntent(intent);
        webLibInit();
    }

    private void webLibInit() {
        initView();
        initData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWebConfig.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        if (mWebConfig != null && mWebConfig.uiConfig.screenHorizontal) {
            utils.setScreenOrientationHorizontal(this);
        }
        if (mWebConfig != null && TextUtils.equals(utils.parseUrlParams(mWebConfig.url, "ms_orientation"), "0")) {
            utils.setScreenOrientationHorizontal(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mWebConfig.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initWebConfig();
        if (mWebConfig.uiConfig.fullScreen) {
            utils.fullScreen(WebActivity.this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        ConfigCache.getInstance().setConfig(null);
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }

        if (mWebConfig != null) {
            mWebConfig.onDestroy();
            mWebConfig = null;
        }

        if (bubblePopupWindow != null && bubblePopupWindow.isShowing()) {
            bubblePopupWindow.dismiss();
        }
        utils.clearScreenOn(WebActivity.this);
        iconMap.clear();
        super.onDestroy();
    }

    private void initWebConfig() {
        // A parcelable config extra wins; otherwise one is built from the intent, a missing
        // webLogic defaults to DefaultWebLogic, and the result is stored in ConfigCache.
        if (getIntent().getParcelableExtra("webConfig") != null) {
            mWebConfig = getIntent().getParcelableExtra("webConfig");
        } else {
            mWebConfig = DefaultConfig.withCommonConfig(getIntent());
        }
        if (mWebConfig == null) {
            throw new NoWebConfigException();
        }
        if (mWebConfig.webLogic == null) {
            mWebConfig.webLogic = new DefaultWebLogic();
        }

        ConfigCache.getInstance().setConfig(mWebConfig);
    }

    private void initToolBar() {
        // Title, close button, title bar and the two right icons are looked up inside the toolbar,
        // while the app bar and right layout are looked up in the whole activity.
        mTitleTV = toolbar.findViewById(R.id.app_common_title_bar_title_txt);
        mCloseIB = toolbar.findViewById(R.id.app_common_title_bar_close_btn);
        mTitleBarLayout = toolbar.findViewById(R.id.plugin_web_title_bar);
        mAppBarLayout = findViewById(R.id.appbar);
        rightButtons = findViewById(R.id.app_common_title_bar_right_layout);
        navKeyImageView = toolbar.findViewById(R.id.app_common_title_bar_right_share_image_btn);
        anyNavImageView = toolbar.findViewById(R.id.app_common_title_bar_right_any_iv);
    }


    @Override
    public ImageButton getCloseButton() {
        return mCloseIB;
    }

    @Override
    public CollegeWebView getWebView() {
        return mWebView;
    }

    @Override
    public TextView getTitleTV() {
        return mTitleTV;
    }

    @Override
    public View getErrorMessageView() {
        return mErrorMessageView;
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    public AppBarLayout getAppBarLayout() {
        return mAppBarLayout;
    }

    @Override
    public Activity getContext() {
        return this;
    }

    @Override
    public void supportGoBack(boolean hide) {
        if (hide) {
            mGoBackBtn.setVisibility(View.GONE);
        } else {
            boolean canBack = mWebConfig.uiConfig.canGoBack && getWebView().canGoBack();
            mGoBackBtn.setVisibility(canBack ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void supportCloseWeb() {
        boolean canCloseWeb = mWebConfig.uiConfig.canCloseWeb;
        mCloseIB.setVisibility(canCloseWeb ? View.VISIBLE : View.GONE);
    }

    @Override
    public void supportSwipeBack(boolean canSwipeBack) {
    }

    @Override
    public void showRightBtn(MenuBean menuItemBeans, WebNavBarListener webNavBarListener) {
        int numOfBtn = menuItemBeans.getItemData().size();
        if (numOfBtn == 0) {
            return;
        }
        if (menuItemBeans.getDirectionType().equals("horizontal") && numOfBtn >= 2) {
            showHorizontalNav(menuItemBeans, webNavBarListener);
        } else {
            showVerticalNav(menuItemBeans.getItemData(), webNavBarListener);
        }
    }

    @Override
    public void showRightBtn() {
    }

    @Override
    public void hideAiBtn() {

    }

    @Override
    public void hideShareBtn() {
        navKeyImageView.setVisibility(View.GONE);
    }

    @Override
    public void hideRightBtn() {
        if (navKeyImageView.getVisibility() == View.VISIBLE) {
            navKeyImageView.setVisibility(View.INVISIBLE);
        }
        if (mNavBarListener != null) {
            mNavBarListener = null;
        }
    }

    private void initPopMenu(ArrayList<MenuItemBean> list, WebNavBarListener l) {
        // Only the first five items are considered, and those with an empty key are dropped: seven
        // items with an empty third key give a four-entry menu.
        ArrayList<MenuItemBean> dataList = new ArrayList<>();
        int length = Math.min(list.size(), 5);
        for (int i = 0; i < length; i++) {
            if (!TextUtils.isEmpty(list.get(i).getKey())) {
                dataList.add(list.get(i));
            }
        }
        menuView = new MenuView(WebActivity.this, dataList);
        menuView.setOnItemSelectedListener(l);
    }

    private void showVerticalNav(ArrayList<MenuItemBean> menuitems, WebNavBarListener navBarListener) {
        // An empty key on the first item shows nothing; one item gets its own icon, and more items
        // get the add icon, the "ClickMore" tag and a popup menu.
        if (menuitems.get(0).getKey().equals("")) {
            return;
        }
        navKeyImageView.setVisibility(View.VISIBLE);
        setNavBarListener(navBarListener);
        if (menuitems.size() == 1) {
            initSingleIcon(navKeyImageView, menuitems.get(0));
        } else {
            navKeyImageView.setImageResource(R.drawable.web_icon_add);
            navKeyImageView.setTag("ClickMore");
            initPopMenu(menuitems, navBarListener);
        }
    }

    private void initSingleIcon(ImageView imgView, MenuItemBean itemData) {
        // The tag is set first, so a click reports the key even if no icon resolves; a remote icon
        // URL is loaded with Glide, else iconMap is used, and an unknown key keeps the old image.
        imgView.setTag(itemData.getKey());
        if (!TextUtils.isEmpty(itemData.getIconUrl())) {
            Glide.with(getContext()).load(itemData.getIconUrl()).into(imgView);
        } else {
            Integer resId = iconMap.get(itemData.getKey());
            if (resId == null) {
                return;
            }
            imgView.setImageResource(resId);
        }
    }

    private void setNavBarListener(WebNavBarListener l) {
        mNavBarListener = l;
    }

    private void showHorizontalNav(MenuBean menuItemBeans, WebNavBarListener webNavBarListener) {
        // Every child of the right layout is made visible; item 0 goes to anyNavImageView and item
        // 1 to navKeyImageView, later items are ignored, and both icons share the listener.
        int numOfBtn = menuItemBeans.getItemData().size();
        for (int i = 0; i < rightButtons.getChildCount(); i++) {
            rightButtons.getChildAt(i).setVisibility(View.VISIBLE);
        }
        if (numOfBtn >= 2) {
            initSingleIcon(anyNavImageView, menuItemBeans.getItemData().get(0));
            initSingleIcon(navKeyImageView, menuItemBeans.getItemData().get(1));
        }
        setNavBarListener(webNavBarListener);
    }

    private void showShareBtn() {
        // The share button is shown only when the config carries a shareBean.
        if (mWebConfig == null) {
            return;
        }
        if (mWebConfig.shareBean != null) {
            navKeyImageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.app_common_title_bar_close_btn) {
            finish();
        } else if (viewId == R.id.app_common_title_bar_right_share_image_btn) {
            clickRightKey(v);
        } else if (viewId == R.id.app_common_title_bar_goback_btn) {
            mWebConfig.goBack();
            resetNavBar();
        } else {
            if (v.getVisibility() == View.VISIBLE && mNavBarListener != null) {
                mNavBarListener.onItemClick(v, 0, v.getTag().toString());
            }
        }
    }

    /**
     * 重置右上角导航按钮
     */
    public void resetNavBar() {
        // When the config has extraInfo the right buttons are left as they are; otherwise visible
        // buttons become INVISIBLE and the listener is cleared, so the page must set them again.
        if (mWebConfig != null && !TextUtils.isEmpty(mWebConfig.extraInfo)) {
            if (navKeyImageView.getVisibility() == View.INVISIBLE) {
                navKeyImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            for (int i = 0; i < rightButtons.getChildCount(); i++) {
                View view = rightButtons.getChildAt(i);
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            mNavBarListener = null;
        }
    }

    /**
     * 点击右上角导航键
     */
    private void clickRightKey(View v) {
        // This acts only while the button is visible and has a listener; "ClickMore" opens the
        // menu 100dp left and 5dp above the button, and any other tag goes to the listener.
        boolean hasRightBtn = navKeyImageView.getVisibility() == View.VISIBLE && mNavBarListener != null;
        if (hasRightBtn) {
            if (!navKeyImageView.getTag().equals("ClickMore")) {
                mNavBarListener.onItemClick(v, 0, navKeyImageView.getTag().toString());
            } else {
                int xOffset = -ScreenUtil.dpToPx(100);
                int yOffset = -ScreenUtil.dpToPx(5);
                menuView.showAsDropDown(v, xOffset, yOffset, Gravity.START | Gravity.TOP);
            }
        }
    }

}
