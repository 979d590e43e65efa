/*
 * Supplies a two-page ViewPager2 adapter of debug fragments. The secondary constructors choose the
 * fragment manager and lifecycle: an activity's supportFragmentManager, or a fragment's
 * childFragmentManager so the pages are nested under that fragment.
 */
package com.valmevio.collegernimpl.kit.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.valmevio.collegernimpl.kit.fragments.RNLocalDebugPage
import com.valmevio.collegernimpl.kit.fragments.RNReleaseDebugPage

class DebugPageAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private val PAGE_COUNT = 2

    constructor(fragmentActivity: FragmentActivity) :
            this(fragmentActivity.supportFragmentManager, fragmentActivity.lifecycle)

    constructor(fragment: Fragment) :
            this(fragment.childFragmentManager, fragment.lifecycle)

    override fun getItemCount(): Int {
        return PAGE_COUNT
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            // Position 0 gives the release page. Every other position gets the local page, which
            // given getItemCount means only position 1. A new instance is created on each call.
            0 -> RNReleaseDebugPage()
            else -> RNLocalDebugPage()
        }
    }
}
