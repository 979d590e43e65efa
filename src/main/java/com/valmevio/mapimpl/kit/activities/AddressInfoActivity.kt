/*
 * Shows one address page in R.id.map_fragment_container: initView reads the PAGE_TYPE extra, adds
 * either the search list or the address list, and commits it without a back stack entry.
 * showFragment later brings up another fragment in the same container. It reuses an instance that
 * is already added, hides the others and records the change on the back stack. Both paths tag
 * fragments with their class simple name, so that name is the shared key that lets showFragment
 * find the fragment initView added.
 */
package com.valmevio.mapimpl.kit.activities

import android.os.Bundle
import androidx.fragment.app.FragmentTransaction
import com.valmevio.basekit.kit.basekit.BaseActivity
import com.valmevio.basekit.kit.basekit.BaseFragment
import com.valmevio.mapimpl.R
import com.valmevio.mapimpl.kit.fragments.LocationAddressListFragment
import com.valmevio.mapimpl.kit.fragments.SearchPoiListFragment

/**
 * 此页面用来展示地址列表信息（POI:Points of Interest）
*/
class AddressInfoActivity : BaseActivity() {
    // 当前展示的页面类型，（添加地址，搜索地址等）
    var pageType = "ADD_ADDRESS"
    /**
     * Holds only the transaction built in initView; showFragment opens its own transaction each
     * time.
     */
    lateinit var fragmentTransaction: FragmentTransaction
    lateinit var mCurrentFragment: BaseFragment
    override fun initView() {
        // Any value other than "SEARCH_ADDRESS", including a missing extra, falls to the address
        // list.
        pageType = intent.getStringExtra("PAGE_TYPE") ?: "ADD_ADDRESS"
        // 根据Intent的不同参数选择展示不同的fragment（添加地址，搜索地址等）
        val fragment: BaseFragment = when (pageType) {
            "SEARCH_ADDRESS" -> SearchPoiListFragment()
            else -> createAddressListFragment()
        }
        fragmentTransaction = supportFragmentManager.beginTransaction()
        // No addToBackStack here, so back never pops this first fragment off the container.
        fragmentTransaction.add(R.id.map_fragment_container, fragment, fragment::class.java.simpleName)
        mCurrentFragment = fragment
        fragmentTransaction.show(mCurrentFragment)
        // 这里选择允许状态丢失
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun initData() {
    }

    override fun initViewModel() {

    }

    override fun initListeners() {

    }

    override fun getLayoutId(): Int {
        // The layout must contain R.id.map_fragment_container, which both initView and
        // showFragment add into.
        return R.layout.map_main_page
    }

    private fun createAddressListFragment(): LocationAddressListFragment {
        // The extra is passed on under the same "POI_ADDRESS" key, and "1000" is used when it is
        // absent.
        val initialPointId = intent.getStringExtra("POI_ADDRESS") ?: "1000"
        val addressListFragment = LocationAddressListFragment()

        val bundle = Bundle()
        bundle.putString("POI_ADDRESS", initialPointId)
        addressListFragment.arguments = bundle

        return addressListFragment
    }

    /**
     * targetFragment acts mainly as a type key. If a fragment of the same class is already tagged,
     * that instance is shown, and the passed object is dropped. A null bundle keeps the fragment's
     * current arguments.
     */
    fun showFragment(targetFragment: BaseFragment, bundle: Bundle?) {
        var fragment = supportFragmentManager.findFragmentByTag(targetFragment::class.java.simpleName)
            ?: targetFragment
        bundle?.let {
            fragment.arguments = it
        }
        val transaction = supportFragmentManager.beginTransaction()
        // An existing fragment is only shown again; adding it a second time would put a duplicate
        // in the container.
        if (!fragment.isAdded) {
            transaction.add(R.id.map_fragment_container, fragment, targetFragment::class.java.simpleName)
        }
        transaction.addToBackStack(null)
        // Hides every other fragment shown in the container, so the one shown last is hidden even
        // after back has undone an earlier show. The back stack entry lets back undo this hide
        // and show.
        supportFragmentManager.fragments
            .filter { it !== fragment && it.id == R.id.map_fragment_container && !it.isHidden }
            .forEach { transaction.hide(it) }
        transaction.show(fragment).commitAllowingStateLoss()
    }

    companion object
}
