/*
 * Gives activities a fixed startup sequence: onCreate plays the optional enter animation, sets the
 * layout, optionally makes the status bar translucent, then runs the subclass hooks for views,
 * listeners, data and view models in that order. Only after that does it register with
 * ActivityManagers. onDestroy unregisters it, and finish mirrors the enter animation with an exit
 * animation. It also hands out view models from one lazily built provider scoped to this activity,
 * which BaseFragment reuses.
 */
package com.valmevio.basekit.kit.basekit

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.valmevio.basekit.R
import com.valmevio.basekit.kit.util.StatusBarUtil

/**
 *activity基类
 */
abstract class BaseActivity : AppCompatActivity() {

    //是否使用自建动画
    private var useCustomEnterAnimation = false
    //是否隐藏状态栏
    private var hideStatusBarHeight = false
    //是否已禁用动画
    private var activityAnimDisabled = false

    private var viewModelProvider: ViewModelProvider? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //设置activity进入动画
        if (isUseCustomAnim && !activityAnimDisabled) {
            overridePendingTransition(R.anim.base_activity_enter, 0)
        }
        setContentView(getLayoutId())
        if (isHideStatusBar){
            StatusBarUtil.setTranslucentForImageView(this,0,null)
        }
        initView()
        initListeners()
        initData()
        initViewModel()
        // Registration comes after the hooks, so an activity whose hook throws is never added to
        // ActivityManagers.
        ActivityManagers.INSTANCE.addActivity(this)
    }

    protected open val isUseCustomAnim: Boolean
        get() = useCustomEnterAnimation

    protected open val isHideStatusBar: Boolean
        get() = hideStatusBarHeight

    /**
     * Takes effect only for onCreate or finish calls made after it. The activityAnimDisabled flag
     * also blocks animation in a subclass that overrides isUseCustomAnim.
     */
    fun disableActivityAnim() {
        useCustomEnterAnimation = false
        activityAnimDisabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home/up button is treated as a back press and consumed.
        if (item.itemId == android.R.id.home) {   // 处理应用程序图标被点击时的响应事件
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A restored savedInstanceState will therefore contain isSave = true.
        outState.putBoolean("isSave", true)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityManagers.INSTANCE.removeActivity(this)
    }

    override fun finish() {
        super.finish()
        // Must follow super.finish so the exit animation replaces the default close transition.
        if (isUseCustomAnim && !activityAnimDisabled) {
            //退出动画
            overridePendingTransition(0, R.anim.base_activity_exit)
        }
    }

    abstract fun getLayoutId():Int

    abstract fun initView()

    abstract fun initListeners()

    abstract fun initData()

    abstract fun initViewModel()

    fun <T: ViewModel> getActivityScopeViewModel(modelClass: Class<T>): T{
        // The provider is built once and reused, so repeated calls with the same class return the
        // same ViewModel instance.
        if (viewModelProvider == null){
            viewModelProvider = ViewModelProvider(this)
        }
        return viewModelProvider!!.get(modelClass)
    }

}
