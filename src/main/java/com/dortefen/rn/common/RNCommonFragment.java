/*
 * Hosts a React Native page in a fragment. The protocol string in its arguments drives the title,
 * status bar, background colour and loading style. Each lifecycle call is forwarded to an optional
 * RNCommonFragmentDelegate and to the WubaRNTrigger bound to this fragment. When the view is
 * created and the bundle has not loaded yet, it starts a debug or release load. The loading,
 * hot-update and exception callbacks then switch between the loading, content and error views. The
 * root view is cached and reused once the bundle has loaded, and the trigger is destroyed in
 * realDestroy rather than onDestroy, at most once.
 */
package com.dortefen.rn.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.UiThreadUtil;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.R;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.annotation.ReactRootViewContainer;
import com.dortefen.rn.annotation.WubaRNVector;
import com.dortefen.rn.base.WubaRNBaseFragment;
import com.dortefen.rn.common.bean.RNCommonBean;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.common.vector.IWubaRNVector;
import com.dortefen.rn.switcher.RNDebugSwitcher;
import com.dortefen.rn.utils.ScreenUtils;
import com.dortefen.rn.utils.StatusBarUtils;
import com.dortefen.rn.views.WubaRNHandler;
import com.dortefen.rn.views.WubaRNLoadingDialog;
import com.dortefen.rn.views.WubaRNNativeLoadingLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReactNative 标准Fragment 实现
 */
@WubaRNVector
public final class RNCommonFragment extends WubaRNBaseFragment implements IRNCommonFragment, View.OnClickListener, IWubaRNVector {

    /**
     * Argument key for the protocol string; getProtocol reads it and getProtocolContent parses it
     * as JSON.
     */
    public static final String KEY_PROTOCOL = "content";
    /**
     * Argument key for the boolean passed to the three-argument create.
     */
    public static final String KEY_MANUAL_CLEAR = "manualClear";

    /**
     * onActivityResult checks this request code and finishes the host activity for any result with
     * it.
     */
    private final static int RESULT_CODE_APP_UPDATE = 12; // 请求版本更新(正常流程)

    private RelativeLayout mErrorView;
    private FrameLayout mReactRootViewContainer;
    /**
     * 原始Protocol，有可能已经被修改
     */
    private String mOriginalProtocol;
    private WubaRNNativeLoadingLayout mNativeLoading;

    /**
     * isFinished reports true when the fragment has no activity or the activity is finishing;
     * completeLoadBundle posts its delayed dismiss through this handler.
     */
    private final WubaRNHandler mHandler = new WubaRNHandler() {
        @Override
        public boolean isFinished() {
            return null == getActivity() ? true : getActivity().isFinishing();
        }
    };

    private RNCommonFragmentDelegate mFragmentDelegate;


    /**
     * The root view is cached across onCreateView calls so an already loaded React page is reused
     * rather than inflated again.
     */
    private View mRootView;
    /**
     * 错误状态背景图
     */
    private ImageView mNetErrorIV;
    // ReactNative 当前页面是否关闭
    private boolean mIsFinish;
    /**
     * showErrorView sets this to true; while it is false, the title-bar back button sends
     * prepare_finish_page to JS instead of calling onBackPressed.
     */
    private boolean mIsBackBtnEnable = false;

    private int loadingType;//展示loading方式：0无loading，1dialog，2自定义Loading
    /**
     * Seconds to keep the loading state after the bundle completes, clamped to the range 0 to 5 in
     * initDisplayConfig.
     */
    private int delayLoadingTime;

    //控制view具体状态位
    private final static int VIEW_MASK_SHOW_CONTENT = 0x01; //页面内容状态
    private final static int VIEW_MASK_SHOW_LOADING = 0x02; //页面Loading状态
    private final static int VIEW_MASK_SHOW_ERROR = 0x04;   //页面出错状态
    /**
     * Each state is a single bit, and controlViewState shows a view only when the masked flag
     * equals exactly that bit, so a combined flag such as 0x03 hides all three views.
     */
    private final static int VIEW_MASK = 0x07;              //掩码

    /**
     * Created lazily on the first dialog-style loading and reused afterwards; onDestroy dismisses
     * it.
     */
    private WubaRNLoadingDialog loadingDialog;

    /**
     * 创建Fragment实例
     *
     * @return RNCommonFragment
     */
    public static RNCommonFragment create(String protocol) {
        RNCommonFragment fragment = new RNCommonFragment();
        Bundle arg = new Bundle();
        arg.putString(KEY_PROTOCOL, protocol);
        fragment.setArguments(arg);
        return fragment;
    }

    /**
     * 创建Fragment中，传递手动清除标志
     *
     * @param args
     * @return
     */
    public static RNCommonFragment create(Bundle args) {
        // The bundle is used as given, so it must carry KEY_PROTOCOL for getProtocol to find a
        // protocol.
        RNCommonFragment fragment = new RNCommonFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static RNCommonFragment create(String protocol, boolean manualClearDestroy) {
        RNCommonFragment fragment = new RNCommonFragment();
        Bundle arg = new Bundle();
        arg.putString(KEY_PROTOCOL, protocol);
        arg.putBoolean(KEY_MANUAL_CLEAR, manualClearDestroy);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onAttach();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onCreate(savedInstanceState);
        }
    }

    /**
     * Returns the cached view unless there is none or the bundle has not loaded. Debug mode always
     * counts as loaded. In that case it inflates again and notifies the delegate.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mRootView == null || !isRNHadLoaded()) {
            mRootView = super.onCreateView(inflater, container, savedInstanceState);
            if (null != mFragmentDelegate) {
                mFragmentDelegate.onCreateView(inflater, container, savedInstanceState);
            }
        }
        // A reused view may still be attached to its old container, and adding a view that already
        // has a parent throws IllegalStateException, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);//复用前先从原父布局移除
        }

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onStart();
        }
        // In start, resume, pause and stop, the trigger is notified after the delegate.
        WubaRNTrigger.get(this).onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onResume();
        }
        WubaRNTrigger.get(this).onResume();

        WubaRNManager.getInstance().writeLog(RNCommonFragment.class, this, " resumed");

    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onPause();
        }

        // Once realDestroy has marked the page finished, pause is no longer forwarded to the
        // trigger or logged.
        if (!mIsFinish) {
            WubaRNTrigger.get(this).onPause();
            WubaRNManager.getInstance().writeLog(RNCommonFragment.class, this, " paused");
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onStop();
        }
        WubaRNTrigger.get(this).onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before the delegate's teardown; the trigger itself is destroyed
        // only in realDestroy.
        dismissLoadingDialog();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != mFragmentDelegate) {
            mFragmentDelegate.onDetach();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rn_common;
    }

    @Override
    public boolean isTitleFloatOnContent() {
        return false;
    }

    @Override
    public void initView() {
        mReactRootViewContainer = (FrameLayout) findViewById(R.id.activity_rn_common_react_root_container);
        mNativeLoading = (WubaRNNativeLoadingLayout) findViewById(R.id.activity_rn_common_loading);

        mErrorView = (RelativeLayout) findViewById(R.id.activity_rn_common_error_view);
        mErrorView.setOnClickListener(this);
        mNetErrorIV = (ImageView) findViewById(R.id.activity_rn_common_error_iv);

        // Once an error has enabled it, the back button acts as normal back navigation while the
        // fragment is attached; otherwise JS decides through prepare_finish_page.
        getBackIBtn().setVisibility(View.VISIBLE);
        getBackIBtn().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isBackEnable() && isAdded()) {
                            getActivity().onBackPressed();
                        } else {
                            notifyJSPageFinish();
                        }
                    }
                }
        );

        //设置默认的背景颜色
        getTitileBar().setBackgroundColor(getResources().getColor(R.color.bg_rn_title_bar));
    }

    @Override
    public void initData() {


        // The protocol data supplies the title, the hide-bar flag and the display config; each
        // part is optional and skipped when null.
        RNCommonBean rnCommonBean = WubaRNTrigger.get(this).getProtocolData();

        if (null != rnCommonBean) {
            updateTitle(rnCommonBean.getTitle());

            boolean isHideBar = false;

            if (null != rnCommonBean.getParams()) {
                // 检测HideBar
                isHideBar = rnCommonBean.getParams().isHideBar();
                // The title bar is toggled only when params exist; without params it keeps its
                // current visibility and isHideBar stays false.
                isShowTitleBar(!isHideBar);
            }

            if (rnCommonBean.getConfig() != null) {
                initDisplayConfig(rnCommonBean.getConfig(), isHideBar);
            }

        }

        // With an empty protocol this returns early and the error image is left unchanged.
        String protocol = getProtocol();
        if (TextUtils.isEmpty(protocol)) {
            return;
        }

        // 替换构造错误图片
        mNetErrorIV.setImageResource(mFragmentDelegate == null ? R.drawable.rn_loadingweb_servererror : mFragmentDelegate.getNetErrorDrawableId());
    }

    private void initDisplayConfig(RNCommonBean.Config config, boolean isHideBar) {
        if (config == null) {
            return;
        }
        // Content is laid out under the status bar only when the title bar is hidden and the
        // config asks to contain the status bar.
        boolean adjustContentImmerse = isHideBar && config.isContainStatusBar();
        StatusBarUtils.setStatusBarMode(getActivity(),
                config.getStatusBarColor(),
                "dark".equals(config.getStatusBarMode()),
                adjustContentImmerse);

        loadingType = config.getLoadingType();

        // The delay is capped at 5 seconds and non-positive values become 0; for example, 8 gives
        // 5, 3 gives 3 and -1 gives 0.
        delayLoadingTime = config.getDelayLoading() > 0 ? Math.min(config.getDelayLoading(), 5) : 0;

        configCarrierPageBackgroundColor(config);

        // The immersive-sticky flags hide the navigation bar and let the content extend under the
        // system bars.
        if (config.isHideSoftMenu()) {
            Window _window = getActivity().getWindow();
            WindowManager.LayoutParams params = _window.getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            _window.setAttributes(params);
        }
    }

    private void configCarrierPageBackgroundColor(@NonNull RNCommonBean.Config config) {
        if (TextUtils.isEmpty(config.getBackgroundColor())) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Failures such as a colour string that Color.parseColor rejects are logged, not thrown.
        try {
            // 找到content布局的第一个子View，设置指定颜色
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            // Only the first child of the activity's content view is recoloured.
            if (contentView.getChildCount() > 0) {
                View mainView = contentView.getChildAt(0);
                mainView.setBackgroundColor(Color.parseColor(config.getBackgroundColor()));
            }
        } catch (Exception e) {
            WubaRNLogger.e(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WubaRNManager.getInstance().writeLog(RNCommonFragment.class, "onViewCreated(): is bundle had loaded=", WubaRNTrigger.get(this).isBundleHadLoaded());
        // Loading starts only when the bundle has not loaded; otherwise the cached view already
        // holds the page.
        if (!WubaRNTrigger.get(this).isBundleHadLoaded()) {
            load();
        }
    }

    @Override
    public void showLoading() {
        controlViewState(VIEW_MASK_SHOW_LOADING);
    }

    @Override
    public void dismissLoading() {
        dismissLoadingDialog();
        controlViewState(VIEW_MASK_SHOW_CONTENT);
    }

    /**
     * mIsFinish is set right after the trigger's destroy is run or posted, so repeated calls do
     * nothing and onPause stops forwarding.
     */
    public void realDestroy() {
        if (!mIsFinish) {
            final IWubaRNTrigger iWubaRNTrigger = WubaRNTrigger.get(this);
            // The trigger is destroyed on the main thread; calls from other threads post the
            // destroy to the activity's UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // 非主线程时切回UI线程执行销毁
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iWubaRNTrigger.onDestroy();
                    }
                });
            } else {
                iWubaRNTrigger.onDestroy();
            }
            mIsFinish = true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WubaRNTrigger.get(this).onActivityResult(requestCode, resultCode, data);
        // The trigger sees every result first; a result for the app-update request then closes the
        // host activity.
        if (requestCode == RESULT_CODE_APP_UPDATE) {
            getActivity().finish();
        }
    }

    @Override
    public RNCommonFragmentDelegate getFragmentDelegate() {
        return mFragmentDelegate;
    }

    @Override
    public void showErrorView() {
        // Enables normal back navigation so the user can leave the error page.
        mIsBackBtnEnable = true;
        dismissLoadingDialog();
        controlViewState(VIEW_MASK_SHOW_ERROR);
    }

    @Override
    public void isShowTitleBar(boolean isShow) {
        showTitleBarOrNot(isShow);
    }

    @Override
    public View findViewById(int viewId) {
        return super.findViewById(viewId);
    }


    @Override
    public void floatTitle(final boolean isFloat) {
        // The title layout is changed on the UI thread, so callers on other threads can use this
        // method.
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        layoutTitleBar(isFloat);
                    }
                }
        );

    }

    public boolean isRNHadLoaded() {
        // Debug mode always counts as loaded, which keeps onCreateView reusing the cached view.
        if (RNDebugSwitcher.getInstance().isDebug()) {
            return true;
        }
        return WubaRNTrigger.get(this).isBundleHadLoaded();
    }

    public void showTitleBarOrNot(boolean isShow) {
        showTitleBarOrNot(isShow, false);
    }

    @Override
    public void showTitleBarOrNot(final boolean isShow, boolean isAnimation) {
        // Animated changes take 300 ms; otherwise the same height animation runs with zero
        // duration.
        final int time = isAnimation ? 300 : 0;
        if (null != getActivity()) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            final View view = findViewById(R.id.rn_fragment_base_title);
                            // isAdded skips a runnable that runs after the fragment has left its
                            // activity.
                            if (null != view && isAdded()) {
                                if (isShow) {
                                    showTitle(view, time);
                                } else {
                                    hideTitle(view, time);
                                }
                            }
                        }
                    }
            );
        }
    }


    private void showTitle(View titleView, int time) {
        // An already visible title is left alone, so repeated show calls don't restart the
        // animation from height 0.
        if (titleView.getVisibility() == View.VISIBLE) {
            return;
        }
        // The target height is 45dp converted to pixels, the same value hideTitle starts from.
        int end = ScreenUtils.dip2px(getContext(), 45);
        titleView.setVisibility(View.VISIBLE);
        ValueAnimator va = createDropAnim(titleView, 0, end);
        va.setDuration(time);
        va.start();
    }

    public void hideTitle(final View view, int time) {
        if (View.GONE == view.getVisibility()) {
            return;
        }
        int start = ScreenUtils.dip2px(view.getContext(), 45);
        int end = 0;
        final ValueAnimator va = createDropAnim(view, start, end);
        va.setDuration(time);
        // Visibility becomes GONE only when the animation ends, so the title shrinks to height 0
        // before it disappears.
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        va.start();
    }


    /**
     * 创建改变View高度的动画
     *
     * @param view
     * @param start
     * @param end
     * @return
     */
    private ValueAnimator createDropAnim(final View view, int start, int end) {
        // Each frame writes the animated integer straight into the view's layout height, so the
        // view must already have layout params.
        ValueAnimator va = ValueAnimator.ofInt(start, end);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return va;
    }

    public boolean isBackEnable() {
        return mIsBackBtnEnable;
    }

    /**
     * Also serves as the retry when the error view is tapped.
     */
    public void load() {
        if (RNDebugSwitcher.getInstance().isDebug()) {
            WubaRNTrigger.get(this).loadDebug();
        } else {
            WubaRNTrigger.get(this).loadRelease();
        }
    }

    @Override
    public void updateTitle(String title) {
        setTitleText(title);
    }

    public void notifyJSPageFinish() {
        // Lets the JS side decide whether to close the page; no data is sent with the event.
        WubaRNTrigger.get(this).emitEvent2JS("prepare_finish_page", null);
    }

    /**
     * 设置RN标准Fragment代理{@link RNCommonFragmentDelegate}
     *
     * @param delegate
     */
    public void setRNCommonFragmentDelegate(RNCommonFragmentDelegate delegate) {
        this.mFragmentDelegate = delegate;
    }

    /**
     * 返回此Fragment的代理
     *
     * @return RNCommonFragmentDelegate
     */
    public RNCommonFragmentDelegate getRNCommonFragmentDetegate() {
        return mFragmentDelegate;
    }

    public void emitEvent2React(String eventName, Object data) {
        WubaRNTrigger.get(this).emitEvent2JS(eventName, data);
    }

    public void doHotUpdate() {
        WubaRNTrigger.get(this).doHotUpdate(false);
    }

    @Override
    public void statistics(String groupId, long duration) {
        WubaRNTrigger.get(this).statistics(groupId, duration);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_rn_common_error_view) {
            load();
        }
    }

    @Override
    public String getProtocol() {
        // The argument value is cached on first read; an empty or null result is read from the
        // arguments again on the next call.
        if (TextUtils.isEmpty(mOriginalProtocol)) {
            mOriginalProtocol = null == getArguments() ? null : getArguments().getString(KEY_PROTOCOL);
        }

        return mOriginalProtocol;
    }

    /**
     * 返回JSON格式的Protocol Content
     *
     * @return JSON格式的Protocol Content
     */
    public String getProtocolContent() {
        try {
            String protocol = getProtocol();
            // Returns an empty string when there is no protocol and when it is not valid JSON;
            // otherwise it wraps the protocol, so {"a":1} becomes {"content":{"a":1}}.
            if (null == protocol) {
                return "";
            }
            JSONObject protocolJSONObj = new JSONObject(protocol);
            JSONObject content = new JSONObject();
            content.put("content", protocolJSONObj);
            return content.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    private void handleShowLoading() {
        // Type 1 shows a dialog, type 2 shows the in-layout loading view, and any other value,
        // including 0, goes straight to the content view.
        switch (loadingType) {
            case 1://dialog
                showLoadingDialog();
                break;
            case 2: {
                showLoading();
                break;
            }
            default:
                dismissLoading();
        }
    }

    @Override
    public void startLoadBundle() {
        handleShowLoading();
    }

    @Override
    public void completeLoadBundle() {
        // Keeps the loading state for delayLoadingTime seconds converted to milliseconds; for
        // example, 3 posts the dismiss after 3000 ms.
        if (delayLoadingTime > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            }, delayLoadingTime * 1000);
        } else {
            dismissLoading();
        }
    }

    @Override
    public void exception(Exception e) {
        // Any exception switches to the error view, whose click handler calls load again.
        showErrorView();
    }

    @Override
    public void startHotUpdate() {
        handleShowLoading();
    }

    @Override
    public void completeHotUpdate() {
        dismissLoading();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only becoming visible is reported to JS, and failures while emitting are logged instead
        // of propagating.
        if (isVisibleToUser) {
            Log.i("RNCommonFragment", "emit fragment visible event");
            try {
                WubaRNTrigger.get(this).emitEvent2JS("fragment_visible", null);
            } catch (Throwable e) {
                WubaRNLogger.e(e);
            }
        }
    }

    /**
     * 获取容器view
     *
     * @return
     */
    @ReactRootViewContainer
    public int getContainerViewId() {
        // This FrameLayout is also the content view that controlViewState shows or hides.
        return R.id.activity_rn_common_react_root_container;
    }

    private void controlViewState(final int flag) {
        // Skipped without an activity, when detached, or in debug mode; in those cases all three
        // views keep their current visibility.
        if (getActivity() == null || isDetached() || RNDebugSwitcher.getInstance().isDebug()) {
            return;
        }

        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorView.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_ERROR ? View.VISIBLE : View.GONE);
                mReactRootViewContainer.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_CONTENT ? View.VISIBLE : View.GONE);
                mNativeLoading.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_LOADING ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showLoadingDialog() {

        // The dialog is built with the activity present at first use and reused afterwards; show
        // is skipped while it is already showing.
        if (null == loadingDialog) {
            loadingDialog = new WubaRNLoadingDialog(getActivity());
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
