/*
 * Searches suggested addresses as the user types. Each non-empty edit asks a fragment-scoped view
 * model for matches in the configured city, and a successful result replaces the adapter's list.
 * Tapping a result does one of two things, depending on the "source" argument. It can return the
 * address as JSON to the calling activity and finish it. It can also ask an activity-scoped view
 * model to load places around the tapped point and then go back. initListener uses the views and
 * adapter set in initView and the view model set in initViewModel, so those must have run first.
 */
package com.valmevio.mapimpl.kit.fragments

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valmevio.basekit.kit.basekit.BaseFragment
import com.valmevio.basekit.lib.observer.LiveDataObserver
import com.valmevio.basekit.lib.observer.OnChangeListener
import com.valmevio.mapimpl.R
import com.valmevio.mapimpl.kit.adapter.AddressListAdapter
import com.valmevio.mapimpl.lib.model.AddressInfo
import com.valmevio.mapimpl.lib.viewmodels.LocationAddressViewModel
import com.valmevio.mapimpl.lib.viewmodels.SuggestAddressSearchViewModel
import com.valmevio.utilimpl.lib.utils.GsonUtil

/**
 * 搜索地址（POI:Points of Interest）
 */
class SearchPoiListFragment : BaseFragment() {
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mSearchBar: EditText
    private lateinit var mCancelTextView: TextView

    /**
     * Stays the text "null" when the argument is missing, and also when arguments itself is null,
     * because null.toString() gives "null". That text is then sent with every search.
     */
    private var mSuggestionCity: String = "null"
    /**
     * Only "root" and "addAddress" have tap behavior; for any other value, taps do nothing.
     */
    private var mFromSource = "root"

    // 仅用于搜索传来的数据
    private lateinit var mAdapter: AddressListAdapter

    private lateinit var mSuggestSearchViewModel: SuggestAddressSearchViewModel

    override fun layoutId(): Int {
        return R.layout.map_search_address_list
    }

    override fun initView(view: View) {
        mRecyclerView = view.findViewById(R.id.map_rv_suggest_list)
        mSearchBar = view.findViewById(R.id.map_et_poi_search)
        mCancelTextView = view.findViewById(R.id.map_tv_cancel_search)
        mRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(context!!.getDrawable(R.drawable.map_address_item_divider)!!)
        mRecyclerView.addItemDecoration(dividerItemDecoration)
        // With false, every row shows its short name and detail and no location icon.
        mAdapter = AddressListAdapter(false,R.layout.map_poi_address_item, mutableListOf())
        mRecyclerView.adapter = mAdapter
    }

    override fun initData() {
        mSuggestionCity = arguments?.getString("city", "null").toString()
        mFromSource = arguments?.getString("source", "root")
            ?: mFromSource
    }

    override fun initViewModel() {
        // Scoped to this fragment, so search results are dropped with it.
        mSuggestSearchViewModel = getFragmentScopeViewModel(SuggestAddressSearchViewModel::class.java)
        mSuggestSearchViewModel.liveData.observe(this, LiveDataObserver(
            object :OnChangeListener<List<AddressInfo>> {
                override fun loading() {

                }

                override fun onSuccess(data: List<AddressInfo>) {
                    // The list is replaced as a whole. Loading and error are ignored, so a failed
                    // search leaves the earlier results on screen.
                    mAdapter.setNewInstance(data.toMutableList())
                }

                override fun onError(errorInfo: Throwable) {

                }

                override fun onComplete() {

                }
            }
        ))
    }

    override fun initListener() {
        mSearchBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    // Clearing the box sends no request and keeps the last results. Typing "abc"
                    // sends three requests, one for each edit.
                    if (length == 0) {
                        return
                    }
                    mSuggestSearchViewModel.searchSuggestAddressList(s.toString(), mSuggestionCity, false)
                }
            }
        })
        mCancelTextView.setOnClickListener {
            // Cancel behaves exactly like the back key.
            activity?.onBackPressed()
        }

        // The "addAddress" source moves the map page to the tapped place; the search page that
        // college://map/searchAddress opens ("root") returns the tapped address as selectAddress does.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            when(this.mFromSource) {
                "root" -> {
                    val intent = Intent()
                    // The tapped item is sent back as a JSON string under the "address" key.
                    intent.putExtra("address", GsonUtil.toJson(adapter.getItem(position), AddressInfo::class.java))
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
                "addAddress" -> {
                    val addressInfo = adapter.getItem(position) as AddressInfo
                    // Uses the activity-scoped instance, which any other fragment in the same
                    // activity can also get, and passes the coordinates of the tapped item.
                    getActivityScopeViewModel(LocationAddressViewModel::class.java).requestPoiAddress(1000, addressInfo.latitude, addressInfo.longitude)
                    // Pops the back stack entry that showFragment added, when this page was opened
                    // through it.
                    activity?.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
