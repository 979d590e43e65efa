/*
 * Hosts a React Native page inside a fragment. The protocol given to create() travels in the
 * arguments bundle. Once the view exists, the RN trigger obtained for this fragment loads the JS
 * bundle, and the IWubaRNVector callbacks here switch among the loading, content and error views.
 * Every visibility change goes through controlViewState, which posts to the UI thread and shows
 * one of the three views. Once the bundle has loaded, the root view is reused when the view is
 * recreated. Resume and activity results are always forwarded to the trigger, but pause is
 * forwarded only after the public realDestroy has run.
 */
package com.valmevio.collegernimpl.kit.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valmevio.collegernimpl.R;
import com.valmevio.collegernimpl.kit.utils.LogUtils;
import com.dortefen.rn.IWubaRNTrigger;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.WubaRNTrigger;
import com.dortefen.rn.annotation.ReactRootViewContainer;
import com.dortefen.rn.annotation.WubaRNVector;
import com.dortefen.rn.common.vector.IWubaRNVector;
import com.dortefen.rn.switcher.RNDebugSwitcher;

/**
 * <p>RN Fragment
 */
@WubaRNVector
public class CollegeRNFragment extends Fragment implements IWubaRNVector, View.OnClickListener {

    /**
     * Argument key for the main protocol string, read back by getProtocol.
     */
    public static final String KEY_PROTOCOL = "protocol";

    private ViewGroup mReactRootViewContainer;//RNView容器
    private View mErrorView;//错误显示页面
    private View mLoadingView;//加载中View
    private View mRootView;
    /**
     * Set by realDestroy after the trigger's onDestroy is issued; it keeps realDestroy from
     * running twice and gates forwarding of onPause.
     */
    private boolean mIsFinish;

    /**
     * Turned on when exception() shows the error view and off again by completeHotUpdate; read
     * through isBackBtnEnable.
     */
    private boolean mIsBackBtnEnable = false;

    /**
     * Single-bit flags for controlViewState, with VIEW_MASK (7) covering all three bits; a
     * combined flag such as 3 matches none of the bits exactly, so it would hide all three views.
     */
    private static final int VIEW_MASK_SHOW_CONTENT = 1;
    private static final int VIEW_MASK_SHOW_LOADING = 2;
    private static final int VIEW_MASK_SHOW_ERROR = 4;
    private static final int VIEW_MASK = 7;

    /**
     * 创建Fragment，协议为空时返回null
     */
    public static CollegeRNFragment create(String protocol) {
        if(TextUtils.isEmpty(protocol)) return null;
        CollegeRNFragment fragment = new CollegeRNFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PROTOCOL, protocol);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Argument key for the optional second protocol, read back by getCollegeProtocol.
     */
    public static final String College_PROTOCOL = "college_protocol";
    /**
     * Like create(String) but also stores a second protocol; only the first is checked for
     * emptiness, so the second may be null or empty.
     */
    public static CollegeRNFragment create(String protocol, String college_protocol) {
        if(TextUtils.isEmpty(protocol)) return null;
        CollegeRNFragment fragment = new CollegeRNFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PROTOCOL, protocol);
        bundle.putString(College_PROTOCOL, college_protocol);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // An earlier root view is kept when isRNHadLoaded reports true (always in debug mode), so
        // loaded RN content survives view recreation; otherwise a fresh layout is inflated.
        if(mRootView == null || !isRNHadLoaded()) {
            mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.rn_fragment_rn, container, false);
        }
        ViewGroup p = ((ViewGroup) mRootView.getParent());
        if(p != null) {//复用的RootView先从旧的父容器中移除
            p.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // controlViewState, reached from the loading callbacks, dereferences the views that
        // initView binds, so they are looked up before any load starts.
        initView();
        loadBundle();
    }


    /**
     * 初始化View
     */
    private void initView() {
        // The lookups run on mRootView, which may be a reused root, so these fields are rebound
        // after every view recreation.
        mReactRootViewContainer = mRootView.findViewById(R.id.fragment_rn_container);
        mErrorView = mRootView.findViewById(R.id.fragment_rn_error_view);
        mLoadingView = mRootView.findViewById(R.id.fragment_rn_loading);
        // The error view is the only view given this listener, so onClick handles only retry taps.
        mErrorView.setOnClickListener(this);
    }

    @Override
    public void startLoadBundle() {
        controlViewState(VIEW_MASK_SHOW_LOADING);
    }

    @Override
    public void completeLoadBundle() {
        controlViewState(VIEW_MASK_SHOW_CONTENT);
    }

    @Override
    public void showTitleBarOrNot(boolean isShow, boolean isAnimation) {
        LogUtils.d("do nothing");
    }

    @Override
    public void floatTitle(boolean isFloat) {
        LogUtils.d("do nothing");
    }

    @Override
    public void showLoading() {
        controlViewState(VIEW_MASK_SHOW_LOADING);
    }

    @Override
    public void dismissLoading() {
        controlViewState(VIEW_MASK_SHOW_CONTENT);
    }

    @Override
    public void exception(Exception e) {
        // Any reported exception shows the error view and allows back navigation until a later
        // completeHotUpdate.
        mIsBackBtnEnable = true;
        controlViewState(VIEW_MASK_SHOW_ERROR);
    }

    @Override
    public void startHotUpdate() {
        controlViewState(VIEW_MASK_SHOW_LOADING);
    }

    @Override
    public void completeHotUpdate() {
        mIsBackBtnEnable = false;
        controlViewState(VIEW_MASK_SHOW_CONTENT);
    }

    @Override
    public String getProtocol() {
        // Reads the arguments set by create(); a missing or empty value is returned as an empty
        // string instead of null.
        String protocol = getArguments().getString(KEY_PROTOCOL);
        return TextUtils.isEmpty(protocol) ? "" : protocol;
    }

    public String getCollegeProtocol() {
        // Same empty-string fallback as getProtocol, applied to the optional second protocol.
        String collegeProtocol = getArguments().getString(College_PROTOCOL);
        return TextUtils.isEmpty(collegeProtocol) ? "" : collegeProtocol;
    }

    @Override
    public void statistics(String id, long duration) {
        // Timing data is passed unchanged to this fragment's trigger.
        WubaRNTrigger.get(this).statistics(id, duration);
    }

    @ReactRootViewContainer
    public int getContainerViewId() {
        return R.id.fragment_rn_container;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike onPause, resume always reaches the trigger and is logged through the RN manager.
        WubaRNTrigger.get(this).onResume();
        WubaRNManager.getInstance().writeLog(CollegeRNFragment.class, this, "resumed");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIsFinish) {//只有在realDestroy之后才转发onPause
            WubaRNTrigger.get(this).onPause();
            WubaRNManager.getInstance().writeLog(CollegeRNFragment.class, this, "paused");
        }
    }

    /**
     * 真正销毁逻辑
     */
    public void realDestroy() {
        // Repeated calls stop here once the trigger has been destroyed.
        if (mIsFinish) {
            return;
        }
        final IWubaRNTrigger iWubaRNTrigger = WubaRNTrigger.get(this);
        // Without an activity or a trigger nothing is destroyed and mIsFinish stays false, so a
        // later call can try again.
        if (getActivity() != null && iWubaRNTrigger != null) {
            // The trigger's onDestroy always runs on the main thread: from a background thread it
            // is posted with runOnUiThread, otherwise it is called directly.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iWubaRNTrigger.onDestroy();
                    }
                });
            } else {
                iWubaRNTrigger.onDestroy();
            }
            // Set right after posting, so from a background thread the flag can be true before
            // onDestroy has actually run.
            mIsFinish = true;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_rn_error_view) {
            // Retries the load; loadBundle does nothing if the bundle has loaded meanwhile.
            loadBundle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ResultManager starts ResultActivity from this fragment, so that result arrives here and
        // is passed on to the trigger after the superclass call.
        WubaRNTrigger.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 页面是否已经加载
     */
    public boolean isRNHadLoaded() {
        // Debug mode counts as loaded whatever the trigger reports, which makes onCreateView keep
        // an existing root view.
        boolean isDebug = RNDebugSwitcher.getInstance().isDebug();
        return isDebug || WubaRNTrigger.get(this).isBundleHadLoaded();
    }

    /**
     * 返回键是否有效
     * 出错时可以返回
     */
    public boolean isBackBtnEnable() {
        return mIsBackBtnEnable;
    }

    /**
     * 加载JSBundle
     */
    private void loadBundle() {
        // Skips loading when the trigger already has the bundle, so a retry or a reused view does
        // not load twice; otherwise the trigger's own debug flag chooses between the debug and
        // release loaders.
        if (!WubaRNTrigger.get(this).isBundleHadLoaded()) {
            if (WubaRNTrigger.get(this).isDebug()) {
                WubaRNTrigger.get(this).loadDebug();
            } else {
                WubaRNTrigger.get(this).loadRelease();
            }
        }
    }

    /**
     * 控制视图显示状态
     */
    private void controlViewState(final int flag) {
        // Skipped when there is no activity or the fragment is detached; posting to the UI thread
        // lets the callbacks arrive from any thread.
        if (getActivity() != null && !isDetached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A view is visible only when the masked flag equals its bit; for example
                    // VIEW_MASK_SHOW_ERROR gives 4 & 7 = 4, which shows the error view and hides
                    // the container and the loading view.
                    mErrorView.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_ERROR ? View.VISIBLE : View.GONE);
                    mReactRootViewContainer.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_CONTENT ? View.VISIBLE : View.GONE);
                    mLoadingView.setVisibility((flag & VIEW_MASK) == VIEW_MASK_SHOW_LOADING ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
