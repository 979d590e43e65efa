/*
 * Shows a Baidu map with a list of nearby addresses under it, and hands the address the user taps
 * back to the host activity as JSON. Once the map has loaded, a location permission request starts
 * location updates; these stop at the first fix that has an address. That fix is animated to the
 * map centre and pinned with a marker. Each time the map settles on a new centre, the
 * activity-scoped view model is asked for POIs within searchRadius, and its results refill the
 * list and may recentre the map on the first entry. The map callbacks and the observer share
 * centerLatLng and movingToPoi, so moves made by the code do not start further requests.
 */
package com.valmevio.mapimpl.kit.fragments

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.model.LatLng
import com.chad.library.adapter.base.BaseQuickAdapter
import com.wb.college.permissionimpl.lib.handler.CollegePermission
import com.wb.college.permissionimpl.lib.interfaces.GrantPermissionCallBack
import com.valmevio.basekit.kit.basekit.BaseFragment
import com.valmevio.basekit.lib.observer.LiveDataObserver
import com.valmevio.basekit.lib.observer.OnChangeListener
import com.valmevio.mapimpl.R
import com.valmevio.mapimpl.kit.activities.AddressInfoActivity
import com.valmevio.mapimpl.kit.adapter.AddressListAdapter
import com.valmevio.mapimpl.kit.utils.LocationServiceTool
import com.valmevio.mapimpl.lib.MapLocationUtils
import com.valmevio.mapimpl.lib.config.LocationConfig
import com.valmevio.mapimpl.lib.listeners.MapLocationListener
import com.valmevio.mapimpl.lib.model.AddressInfo
import com.valmevio.mapimpl.lib.model.LocationInfo
import com.valmevio.mapimpl.lib.viewmodels.LocationAddressViewModel
import com.valmevio.utilimpl.lib.utils.GsonUtil

/**
 * 地址列表
 */
internal class LocationAddressListFragment : BaseFragment(), BaiduMap.OnMapStatusChangeListener {

    private lateinit var mapView: MapView
    private lateinit var recyclerView: RecyclerView
    private lateinit var locationImageView: ImageView
    private lateinit var searchBar: EditText
    private lateinit var navImageView: ImageView
    private lateinit var adapter: AddressListAdapter
    private lateinit var baiduMap: BaiduMap
    private lateinit var poiRequestViewModel: LocationAddressViewModel
    /**
     * Set when location resources were released, in onStop or when the service check fails. The
     * next permission grant then rebuilds the location config and listener before it starts
     * locating.
     */
    private var locationPending = false
    /**
     * True only while the map is moving to the first POI of a result. The next
     * onMapStatusChangeFinish clears it and sends no request.
     */
    private var movingToPoi = false
    private lateinit var locationServiceTool: LocationServiceTool
    private lateinit var emptyView: View
    private var moveAnimator: ValueAnimator = ValueAnimator.ofFloat(0F, 1F)

    /**
     * The last target for which POIs were handled. It starts at these coordinates until a location
     * fix or a map move replaces it.
     */
    private var centerLatLng: LatLng = LatLng(39.963175, 116.400244)
    /**
     * The latest location fix. moveMarkAnimator interpolates towards it.
     */
    private var locationLatLng: LatLng = LatLng(39.963175, 116.400244)
    private var searchRadius = 1000
    /**
     * Sent as "city" to the search fragment. A location fix overwrites it.
     */
    private var city = "北京"

    override fun initData() {
        val configuration = LocationConfig(true, 1000, true, "bd09ll")
        MapLocationUtils.getInstance().configLocation(configuration)

        // A missing argument keeps the default of 1000. A value that is not an integer makes toInt
        // throw NumberFormatException.
        searchRadius = arguments?.getString("POI_ADDRESS")?.toInt() ?: searchRadius
        val activity = activity as AppCompatActivity
        // mapView is lateinit, so initView must already have run. Otherwise this access throws.
        locationServiceTool = LocationServiceTool(activity)

        //百度地图加载完成回调
        mapView.map.setOnMapLoadedCallback {
            // Location starts only after the map has loaded, so the first fix can be drawn and
            // animated on a ready map.
            applyPermissionLocation()
        }
    }

    override fun initListener() {
        mapView.map.setOnMapStatusChangeListener(this)

        configMapLocationListener()

        locationImageView.setOnClickListener { applyPermissionLocation() }

        searchBar.setOnClickListener {
            // Only an AddressInfoActivity host can show the search fragment. With any other host
            // the tap does nothing.
            if (activity is AddressInfoActivity) {
                //传入城市和搜索来源
                val bundle = Bundle()
                bundle.putString("city", city)
                bundle.putString("source", "addAddress")

                val activity = (activity as AddressInfoActivity)
                activity.showFragment(SearchPoiListFragment(), bundle)
            }
        }

        navImageView.setOnClickListener {
            activity?.onBackPressed()
        }

        adapter.setOnItemClickListener { adapter, _, position ->
            //选中某个列表点点击
            selectAddress(adapter, position)
        }
    }

    override fun initView(view: View) {
        mapView = view.findViewById(R.id.map_baidu_map_view)
        locationImageView = view.findViewById(R.id.map_iv_location_btn)
        val toolbar = view.findViewById<View>(R.id.map_toolbar)
        searchBar = toolbar.findViewById(R.id.map_et_searchAddress)
        navImageView = toolbar.findViewById(R.id.map_iv_nav)

        mapView.map.isMyLocationEnabled = true
        // This is the same map object as mapView.map. The field is used for the zoom, and the
        // getters are used elsewhere.
        baiduMap = mapView.getMap()
        mapView.getMap().changeLocationLayerOrder(true)
        mapView.showScaleControl(false)
        mapView.showZoomControls(false)

        //设置缩放的比例尺
        val builder = MapStatus.Builder()
        baiduMap.isMyLocationEnabled = true
        builder.zoom(20f)
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))

        val uiSettings = mapView.getMap().uiSettings
        uiSettings.isRotateGesturesEnabled = false


        //定位图标缩放到12dp
        val size = 12f
        // For example, at a display density of 3.0, 12dp gives 36 px, so the icon is scaled to
        // 36×36.
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            size,
            context?.resources?.displayMetrics
        )

        val drawableMark: Drawable =
            resources.getDrawable(R.drawable.map_mylocation)
        // This cast throws if map_mylocation is not a bitmap drawable, such as a vector.
        val bitmapDraw = (drawableMark as BitmapDrawable).bitmap
        val scaleBitmap: Bitmap = Bitmap.createScaledBitmap(
            bitmapDraw,
            sizePx.toInt(),
            sizePx.toInt(),
            false
        )
        // The accuracy circle's fill and stroke are transparent, so only the scaled icon marks the
        // user's position.
        val config = MyLocationConfiguration(
            MyLocationConfiguration.LocationMode.NORMAL,
            false,
            BitmapDescriptorFactory.fromBitmap(scaleBitmap),
            Color.TRANSPARENT,
            Color.TRANSPARENT
        )
        mapView.map.setMyLocationConfiguration(config)

        recyclerView = view.findViewById(R.id.map_rv_poiList)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        val drawable =
            context!!.getDrawable(R.drawable.map_address_item_divider)!!
        itemDecoration.setDrawable(drawable)
        recyclerView.addItemDecoration(itemDecoration)
        val list = mutableListOf<AddressInfo>()
        adapter = AddressListAdapter(R.layout.map_poi_address_item, list)
        emptyView = LayoutInflater.from(context).inflate(R.layout.map_list_error_view, recyclerView, false)
        // When the list is empty, isUseEmpty makes the adapter show the error layout instead of
        // rows.
        adapter.setEmptyView(emptyView)
        adapter.isUseEmpty = true
        recyclerView.adapter = adapter
    }

    override fun initViewModel() {
        // The ViewModel is scoped to the activity, so this fragment observes the instance the host
        // activity holds.
        poiRequestViewModel = getActivityScopeViewModel(LocationAddressViewModel::class.java)

        val observer = object : OnChangeListener<List<AddressInfo>> {
            override fun onSuccess(data: List<AddressInfo>) {
                // The list is replaced before the empty check, so an empty result clears the rows
                // and shows the empty view.
                adapter.setNewInstance(data.toMutableList())
                if (data.isEmpty()) {
                    return
                }
                val latLng = LatLng(data[0].latitude, data[0].longitude)

                // compareTo is used for exact Double equality. A first POI at exactly the current
                // centre therefore causes no move.
                val latEq = latLng.latitude.compareTo(centerLatLng.latitude) == 0
                val lngEq = latLng.longitude.compareTo(centerLatLng.longitude) == 0
                if (latEq && lngEq) {
                    return
                }
                // Updating centerLatLng before the move means that, when the map settles on this
                // point, onMapStatusChangeFinish sees no change and sends no second POI request.
                // The flag marks this move as made by the code, so its finish sends no request.
                centerLatLng = latLng
                movingToPoi = true

                moveCurrentLocation()
            }

            override fun loading() {
            }

            override fun onComplete() {
            }

            override fun onError(errorInfo: Throwable) {
            }

        }
        poiRequestViewModel.getPoiAddressLiveData().observe(this, LiveDataObserver(observer))
    }

    override fun layoutId(): Int {
        return R.layout.map_address_location
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    override fun onMapStatusChangeStart(mapStatus: MapStatus?, reason: Int) {
        // Only a user gesture clears the list and cancels movingToPoi. A code-driven move keeps
        // the current rows, while a drag during a POI move makes the next finish send a request.
        if (reason == BaiduMap.REASON_GESTURE) {
            movingToPoi = false
            adapter.setNewInstance(mutableListOf())
            adapter.setEmptyView(emptyView)
        }
    }

    override fun onMapStatusChange(status: MapStatus?) {

    }

    override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
        // Every finished pan or zoom to a new target replaces the list with POIs within
        // searchRadius of that target. A target equal to centerLatLng is ignored. A finished move
        // to the first POI result only updates centerLatLng.
        mapStatus ?: return
        val latLng = mapStatus.target
        if (movingToPoi) {
            movingToPoi = false
            centerLatLng = latLng
            return
        }
        val latEq = latLng.latitude.compareTo(centerLatLng.latitude) == 0
        val lngEq = latLng.longitude.compareTo(centerLatLng.longitude) == 0
        if (latEq && lngEq) {
            return
        }
        centerLatLng = latLng
        latLng?.let {
            poiRequestViewModel.requestPoiAddress(
                searchRadius, latLng.latitude,
                latLng.longitude
            )
        }
    }

    /**
     * The list is cleared and the empty view shown by the overload with a reason as soon as the
     * user starts moving the map, so stale POIs are not shown for the new area.
     */
    override fun onMapStatusChangeStart(mapStatus: MapStatus?) {
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onStop() {
        super.onStop()
        MapLocationUtils.getInstance().releaseResource()
        // onStop has just released the location resources, so the next grant must configure them
        // again before startLocation.
        locationPending = true

        if (moveAnimator.isStarted) {
            // end() jumps the animator to its final value. The update listener then runs with 1f
            // and places the centre marker before the listeners are removed.
            moveAnimator.end()
        }
        moveAnimator.removeAllListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun applyPermissionLocation() {
        // If the location service check fails, no permission is requested. locationPending is set
        // so that a later attempt rebuilds the location setup.
        if (locationServiceTool.checkAndSetLocationService()) {
            CollegePermission.instance
                .requestPermissions(
                    activity!!,
                    arrayOf("LOCATION_FINE"),
                    object : GrantPermissionCallBack() {
                        override fun grand() {
                            //经过手动开启服务后再此请求需要重置Listener
                            if (locationPending) {
                                MapLocationUtils.getInstance().releaseResource()
                                MapLocationUtils.getInstance()
                                    .configLocation(LocationConfig(true, 1000, true, "bd09ll"))
                                configMapLocationListener()
                                locationPending = false
                            }
                            // The order matters: release, configure, attach the listener, then
                            // start. Starting first would report fixes to a listener that is no
                            // longer attached.
                            MapLocationUtils.getInstance().startLocation()
                        }
                    })
        } else {
            locationPending = true
        }
    }

    private fun configMapLocationListener() {
        MapLocationUtils.getInstance().configListener(object : MapLocationListener {
            override fun onLocationFailed(errorCode: String, errorInfo: String) {
                // Code "167" gets its own message and every other code a generic one. Either way,
                // locating stops, and the location button must be tapped to try again.
                if (errorCode == "167") {
                    Toast.makeText(activity, "请插入电话卡，重新定位", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(activity, "请检查定位相关配置，重新定位", Toast.LENGTH_LONG).show()
                }
                MapLocationUtils.getInstance().stopLocation()
            }

            override fun onReceiveLocation(info: LocationInfo) {
                // A fix without an address is ignored, and updates keep running until one has an
                // address.
                if (TextUtils.isEmpty(info.address)) {
                    return
                }
                MapLocationUtils.getInstance().stopLocation()
                val locData = MyLocationData.Builder()
                    .accuracy(info.radius)
                    .direction(45f)
                    .latitude(info.latitude)
                    .longitude(info.longitude).build()
                mapView.map.setMyLocationData(locData)
                locationLatLng = LatLng(info.latitude, info.longitude)
                // The fix becomes the centre before the animation, so a finished move whose target
                // equals the fix exactly is ignored by onMapStatusChangeFinish.
                centerLatLng = locationLatLng
                city = info.city
                moveMarkAnimator()
            }

        })
    }

    /**
     * 移动当前位置到地图中心
     */
    private fun moveCurrentLocation() {
        // The centre is applied at zoom 20 both at once and as an animation. Either call makes
        // onMapStatusChangeFinish run with this target.
        val statusUpdate = MapStatusUpdateFactory.newLatLngZoom(centerLatLng, 20f)
        mapView.map.setMapStatus(statusUpdate)
        mapView.map.animateMapStatus(statusUpdate)
    }

    /**
     * 位置移动到地图中心
     */
    private fun moveMark(latitude: Double, longitude: Double) {
        val statusUpdate =
            MapStatusUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 20f)
        mapView.map.setMapStatus(statusUpdate)
        mapView.map.animateMapStatus(statusUpdate)
    }

    /**
     * 固定返回到移动点的中心点
     */
    private fun createCenterMarker(latitude: Double, longitude: Double) {
        val baiduMap = mapView.getMap()
        val projection = baiduMap.projection
        projection ?: return
        // The marker is pinned to the screen point of the given coordinates, so it stays at that
        // spot on screen while the map pans under it.
        val screentLatLng = projection.toScreenLocation(LatLng(latitude, longitude))
        val mapIcon = BitmapDescriptorFactory
            .fromResource(R.drawable.map_mark)
        mapIcon ?: return
        // 构建MarkerOption，用于在地图上添加Marker
        val option = MarkerOptions()
            .position(centerLatLng)
            .icon(mapIcon)
            .flat(true)

        option.fixedScreenPosition(screentLatLng)
        option.visible(true)
        mapView.getMap().addOverlay(option)
        // The descriptor is recycled right after the overlay is added with it.
        mapIcon.recycle()
    }

    private fun moveMarkAnimator() {
        // The start is read once, so every frame interpolates from where the map was when the
        // animation began.
        val startLatLng = mapView.getMap().mapStatus.target
        moveAnimator = ValueAnimator.ofFloat(0F, 1F)
        moveAnimator.duration = 100L
        moveAnimator.interpolator = LinearInterpolator()
        moveAnimator.addUpdateListener {
            // The position moves linearly over 100 ms. With a start latitude of 39.0, a fix at
            // 40.0 and an animated value of 0.5, the map is moved to 39.5.
            val latitude =
                it.animatedValue as Float * (locationLatLng.latitude - startLatLng.latitude) + startLatLng.latitude
            val longitude =
                it.animatedValue as Float * (locationLatLng.longitude - startLatLng.longitude) + startLatLng.longitude
            moveMark(latitude, longitude)
            // Only the frame that reaches exactly 1f adds the centre marker, at the fix's final
            // position.
            if (it.animatedValue == 1f) {
                createCenterMarker(latitude, longitude)
            }
        }
        moveAnimator.start()
    }

    /**
     * 选中列表的某个item
     */
    private fun selectAddress(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // !! throws if the adapter has no item at this position.
        val item = adapter.getItem(position)!!
        // The host receives the tapped AddressInfo as JSON in the "address" extra with RESULT_OK,
        // and the activity then finishes.
        val json = GsonUtil.toJson(item, AddressInfo::class.java)
        val intent = Intent()
        intent.putExtra("address", json)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }
}
