/*
 * Base fragment activity that tracks its own paused, stopped and destroyed flags, applies open and
 * close transition animations, and decides whether back press may go through. Touches are
 * swallowed while paused. Back is ignored once stopped or after state is saved. Fragments
 * registered by tag can veto back press through OnBackPressedListener. Animations come from the
 * WubaRNManager config's handler when one is set, and from the library's own resources otherwise.
 */
package com.dortefen.rn.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dortefen.rn.R;
import com.dortefen.rn.WubaRNManager;
import com.dortefen.rn.common.log.WubaRNLogger;
import com.dortefen.rn.config.IWubaRNActivityAnimHandler;

import java.util.ArrayList;

public class WubaRNBaseFragmentActivity extends FragmentActivity {

    private boolean paused;
    private boolean stopped;

    private boolean destroyed = false;

    private final ArrayList<String> backPressedFragmentTags = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopped = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks stopped once state is saved so onBackPressed skips the default handling; popping
        // fragments after that point can throw IllegalStateException.
        stopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        stopped = false;
    }

    @Override
    protected void onPause() {
        // Set before super so dispatchTouchEvent starts swallowing touches as soon as pausing
        // begins.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void finish() {
        // The transition is overridden right after super.finish() so it applies to this closing.
        super.finish();
        int enterAnim = R.anim.rn_activity_close_enter;
        int exitAnim = R.anim.rn_activity_close_exit;
        // Both the config and its handler must be non-null; otherwise the library's default
        // animations stay.
        if (WubaRNManager.getInstance().getWubaRNConfig() != null &&
                WubaRNManager.getInstance().getWubaRNConfig().getWubaRNActivityAnimHandler() != null) {
            IWubaRNActivityAnimHandler handler = WubaRNManager.getInstance().getWubaRNConfig().getWubaRNActivityAnimHandler();
            enterAnim = handler.getActivityCloseEnterAnim();
            exitAnim = handler.getActivityCloseExitAnim();
        }
        overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same rule as finish(): the override follows the start so it applies to the opening
        // transition.
        super.startActivityForResult(intent, requestCode);
        int enterAnim = R.anim.rn_activity_open_enter;
        int exitAnim = R.anim.rn_activity_open_exit;
        if (WubaRNManager.getInstance().getWubaRNConfig() != null &&
                WubaRNManager.getInstance().getWubaRNConfig().getWubaRNActivityAnimHandler() != null) {
            IWubaRNActivityAnimHandler handler = WubaRNManager.getInstance().getWubaRNConfig().getWubaRNActivityAnimHandler();
            enterAnim = handler.getActivityOpenEnterAnim();
            exitAnim = handler.getActivityOpenExitAnim();
        }
        overridePendingTransition(enterAnim, exitAnim);
    }


    public void changeSource(String source) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (paused) {
            // Returning true marks the event handled without delivering it to any view.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy, so isDestroyed still returns false during super.onDestroy
        // itself.
        destroyed = true;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public static interface OnBackPressedListener {
        boolean isAllowBackPressed();
    }

    public void addBackPressedFragmentByTag(String tag) {
        // Duplicates are kept; a tag added twice is simply checked twice.
        backPressedFragmentTags.add(tag);
    }

    @Override
    public void onBackPressed() {
        // A fragment blocks back only if it is found, visible and an OnBackPressedListener that
        // returns false; the first such veto ends the loop.
        boolean allowBack = true;
        for (String tag : backPressedFragmentTags) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isVisible() && fragment instanceof OnBackPressedListener) {
                if (!((OnBackPressedListener) fragment).isAllowBackPressed()) {
                    allowBack = false;
                    break;
                }
            }
        }
        // Exceptions from the default handling are logged, not thrown.
        if (allowBack && !stopped) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                WubaRNLogger.e(e);
            }
        }
    }
}
