/*
 * Gives fragments a fixed view setup. The layout from layoutId is inflated, then onViewCreated
 * runs the view, listener, data and view-model hooks in that order. Two lazily built providers
 * supply fragment-scoped and activity-scoped view models. When the host is a BaseActivity,
 * activity-scoped requests go through that activity's own provider instead.
 */
package com.valmevio.basekit.kit.basekit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 *Fragment基类封装
 */
abstract class BaseFragment : Fragment() {

    private var fragmentViewModelProvider: ViewModelProvider? = null
    private var activityViewModelProvider: ViewModelProvider?= null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These hooks run on every onViewCreated, so they run again each time the view is
        // recreated for the same fragment.
        initView(view)
        initListener()
        initData()
        initViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
    }

    abstract fun layoutId():Int

    abstract fun initView(view: View)

    abstract fun initListener()

    abstract fun initData()

    abstract fun initViewModel()

    @MainThread
    fun  <T: ViewModel> getFragmentScopeViewModel(modelClass: Class<T>):T{
        // Scoped to the fragment, so its view models outlive view recreation but not the fragment.
        if (fragmentViewModelProvider == null){
            fragmentViewModelProvider = ViewModelProvider(this)
        }
        return fragmentViewModelProvider!!.get(modelClass)
    }

    fun <T: ViewModel> getActivityScopeViewModel(modelClass: Class<T>): T{
        val activity = activity
        // A null activity fails this check and takes the else branch, where requireActivity
        // throws. Under any activity, the fragment gets the same instances the activity does.
        if (activity is BaseActivity){
            return activity.getActivityScopeViewModel(modelClass)
        }else{
            // Built on the first call and cached for later calls.
            if (activityViewModelProvider == null){
                activityViewModelProvider = ViewModelProvider(requireActivity())
            }
            return activityViewModelProvider!!.get(modelClass)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
