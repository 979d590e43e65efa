/*
 * Lets the user pick local images or media from device albums and returns the chosen URLs to the
 * caller as an activity result. reloadData clears the current state and starts loadLocalMedia,
 * which scans the device on an IO coroutine and fills mediaList and albumDirectories back on the
 * main thread. The grid shows the current directory, and the title dropdown swaps in another
 * directory. Tapping a cell, or pressing preview, opens GmacsAlbumBrowserActivity with request
 * code 4097. onActivityResult either sends what the browser returned or copies its selection and
 * raw flag back here.
 */
package com.android.gmacs.photo

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.gmacs.R
import com.android.gmacs.activity.BaseActivity
import com.android.gmacs.utils.GmacsUtils
import com.android.gmacs.utils.ToastUtil
import com.android.gmacs.utils.UIKitEnvi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GmacsAlbumActivity : BaseActivity() {

    /**
     * All view fields are nullable because they are only looked up in initView, so methods reached
     * before that use safe calls.
     */
    private var gridView: GridView? = null
    private var mediaAdapter: GmacsAlbumAdapter? = null
    private var previewButton: TextView? = null
    private var sendButton: TextView? = null
    private var rawButton: ImageView? = null
    /**
     * Read from the "mediaMaxCount" extra, defaulting to 10, and passed on to both the grid
     * adapter and the browser.
     */
    private var mediaMaxCount = 0
    /**
     * Kept equal to the Boolean tag on rawButton; it is sent as the "raw" extra to the browser and
     * in the final result.
     */
    private var rawSelected = false

    private var albumNameText: TextView? = null
    private var pullDownImg: ImageView? = null
    private var albumListAdapter: AlbumListAdapter? = null
    private var albumRecyclerView: RecyclerView? = null
    private var albumListLayout: FrameLayout? = null

    private val albumDirectories = ArrayList<GmacsMediaProvider.MediaDirectory>()
    private val mediaList = ArrayList<MediaDataModel>()

    /**
     * Cleared by reloadData and by every matching browser result; preview and send act only when
     * it is non-empty.
     */
    private val selectedUrls = ArrayList<String>()

    /**
     * Scanning runs on this IO scope; onDestroy cancels it so a scan cannot touch views after the
     * activity is gone.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gmacs_activity_album)
    }

    override fun initData() {
        reloadData()
    }

    override fun initView() {
        setBackEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor("#ff363433")
            window.navigationBarColor = Color.parseColor("#ff363433")
        }
        // On API 23 and up, resetting systemUiVisibility to 0 drops any system UI flags already
        // set on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = 0
        }
        titleBar.setBackgroundColor(Color.parseColor("#ff363433"))
        titleBar.leftButton.visibility = View.VISIBLE
        titleBar.leftButton.setTextColor(Color.WHITE)
        titleBar.leftButton.text = getText(R.string.cancel)
        titleBar.backView.visibility = View.GONE
        (titleBar.leftButton.layoutParams as RelativeLayout.LayoutParams).setMargins(GmacsUtils.dipToPixel(-10f), 0, 0, 0)
        titleBar.leftButton.setOnClickListener {
            overridePendingTransition(0, R.anim.gmacs_slide_out_to_bottom)
            finish()
        }
        titleBar.centerCustomView.visibility = View.VISIBLE
        titleBar.titleText.visibility = View.GONE
        LayoutInflater.from(this).inflate(R.layout.wchat_album_selector_btn, titleBar.centerCustomView)
        albumNameText = findViewById<TextView>(R.id.album_btn_text)
        pullDownImg = findViewById<ImageView>(R.id.ablum_pull_down_img)
        titleBar.centerCustomView.setOnClickListener {
            if (albumListLayout!!.visibility == View.VISIBLE) {
                hideAlbumList()
            } else {
                showAlbumList()
            }
        }
        albumListAdapter = AlbumListAdapter(this, albumDirectories)
        // The callback receives the tapped directory index. The grid's list is replaced in place
        // and marked as the current directory, but selectedUrls is kept, so picks made in other
        // directories still count.
        albumListAdapter!!.setOnItemClickListener {
            mediaList.clear()
            mediaList.addAll(albumDirectories[it].mediaList)
            GmacsMediaProvider.setCurrentDirectory(albumDirectories[it])
            albumNameText!!.text = albumDirectories[it].directoryName
            mediaAdapter!!.notifyDataSetChanged()
            albumListAdapter!!.setSelectedPos(it)
            albumListAdapter!!.notifyDataSetChanged()
            hideAlbumList()
        }
        albumRecyclerView = findViewById(R.id.rv_album_list)
        albumRecyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        albumRecyclerView?.adapter = albumListAdapter
        albumListLayout = findViewById<FrameLayout>(R.id.album_list)
        albumListLayout?.setOnClickListener { hideAlbumList() }
        mediaMaxCount = intent.getIntExtra("mediaMaxCount", 10)
        mediaAdapter = GmacsAlbumAdapter(this, mediaList, selectedUrls, mediaMaxCount)
        // The grid adapter reports the new selection count, which drives the send and preview
        // buttons.
        mediaAdapter!!.setOnItemClickListener { updateSendCount(it) }
        gridView = findViewById<GridView>(R.id.grid_view)
        gridView?.adapter = mediaAdapter
        // Tapping a cell browses all media starting at that position, not just the selected items.
        gridView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            openBrowser(position, false)
        }
        findViewById<TextView>(R.id.raw_text).setOnClickListener(rawToggleListener)
        previewButton = findViewById<TextView>(R.id.preview_button)
        // Preview starts at the first selected item with isPreview true.
        previewButton?.setOnClickListener {
            if (selectedUrls.size > 0) {
                openBrowser(0, true)
            } else {
                ToastUtil.showToast(R.string.select_picture_first)
            }
        }
        sendButton = findViewById<TextView>(R.id.send_button)
        sendButton?.setOnClickListener {
            if (selectedUrls.size > 0) {
                sendSelected(selectedUrls, rawSelected)
            } else {
                ToastUtil.showToast(R.string.select_picture_first)
            }
        }
        rawButton = findViewById<ImageView>(R.id.raw)
        rawButton?.setOnClickListener(rawToggleListener)
        // The starting raw state comes from the caller, and rawSelected follows it.
        if (intent.getBooleanExtra("raw", false)) {
            rawButton?.setTag(true)
            rawButton?.setImageResource(R.drawable.wchat_btn_radio_selected)
            rawSelected = true
        } else {
            rawButton?.setTag(false)
            rawButton?.setImageResource(R.drawable.wchat_btn_radio_unselected_white)
        }
    }

    /**
     * The raw label and the radio icon share this listener, and both flip the same state. It reads
     * the Boolean tag that initView sets on rawButton before any click can arrive.
     */
    private val rawToggleListener = View.OnClickListener {
        val selected = rawButton?.tag as Boolean
        if (selected) {
            rawButton?.setTag(false)
            rawButton?.setImageResource(R.drawable.wchat_btn_radio_unselected_white)
            rawSelected = false
        } else {
            rawButton?.setTag(true)
            rawButton?.setImageResource(R.drawable.wchat_btn_radio_selected)
            rawSelected = true
        }
    }

    /**
     * Resets the selection and the send button right away, then starts a fresh asynchronous scan.
     * The safe calls let it run even before the grid adapter exists.
     */
    fun reloadData() {
        mediaList.clear()
        selectedUrls.clear()
        mediaAdapter?.notifyDataSetChanged()
        updateSendCount(0)
        loadLocalMedia()
    }

    /**
     * Back first closes an open album dropdown, and only otherwise leaves with the slide-down exit
     * animation.
     */
    override fun onBackPressed() {
        if (albumListLayout?.visibility == View.VISIBLE) {
            hideAlbumList()
        } else {
            super.onBackPressed()
            overridePendingTransition(0, R.anim.gmacs_slide_out_to_bottom)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared current directory set during loading or album switches. Any throwable
        // from cancelling the scope is ignored.
        GmacsMediaProvider.clearCurrentDirectory()
        try {
            scope.cancel()
        } catch (e: Throwable) {
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 4097 is the request code used in openBrowser. Results with another code, a non-OK
        // result, or no data leave the state unchanged.
        if (resultCode == RESULT_OK && requestCode == 4097 && data != null) {
            val mediaUrlArrayListWrapper = data.getParcelableExtra<MediaUrlArrayListWrapper>("selected_media_data")
            selectedUrls.clear()
            // For "ok", the browser's URLs are sent at once. Its raw extra is used, falling back
            // to the local flag if that extra is absent.
            if ("ok" == data.getStringExtra("func")) {
                if (mediaUrlArrayListWrapper != null) {
                    sendSelected(mediaUrlArrayListWrapper.mediaUrls, data.getBooleanExtra("raw", rawSelected))
                }
            } else if ("update" == data.getStringExtra("func")) {
                rawSelected = data.getBooleanExtra("raw", false)
                if (rawSelected) {
                    rawButton?.setTag(true)
                    rawButton?.setImageResource(R.drawable.wchat_btn_radio_selected)
                } else {
                    rawButton?.setTag(false)
                    rawButton?.setImageResource(R.drawable.wchat_btn_radio_unselected_white)
                }
                if (mediaUrlArrayListWrapper != null) {
                    val urls = mediaUrlArrayListWrapper.mediaUrls
                    if (urls != null) {
                        selectedUrls.addAll(urls)
                    }
                }
                mediaAdapter?.notifyDataSetChanged()
                updateSendCount(selectedUrls.size)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun openBrowser(position: Int, isPreview: Boolean) {
        val intent = Intent(this, GmacsAlbumBrowserActivity::class.java)
        // The size of the first visible grid child is passed as the thumbnail size. It is omitted
        // when the grid has no children yet.
        val childAt = gridView?.getChildAt(0)
        if (childAt != null) {
            intent.putExtra("thumbnailWidth", childAt.getWidth())
            intent.putExtra("thumbnailHeight", childAt.getHeight())
        }
        intent.putExtra("selected_media_data", MediaUrlArrayListWrapper(selectedUrls))
        intent.putExtra("isPreview", isPreview)
        intent.putExtra("media_position", position)
        intent.putExtra("raw", rawSelected)
        intent.putExtra("mediaMaxCount", mediaMaxCount)
        startActivityForResult(intent, 4097)
    }

    /**
     * A count above zero shows the formatted send_count text and the activated background, and
     * enables preview. For example, 3 gives send_count formatted with 3. A count of zero or less
     * restores the plain send label and disables preview.
     */
    private fun updateSendCount(count: Int) {
        if (count > 0) {
            sendButton?.text = String.format(this@GmacsAlbumActivity.getString(R.string.send_count), count)
            sendButton?.background = resources.getDrawable(R.drawable.wchat_bg_rounded_button_activated)
            sendButton?.setTextColor(Color.WHITE)
            previewButton?.isEnabled = true
        } else {
            sendButton?.setText(R.string.send)
            sendButton?.background = resources.getDrawable(R.drawable.wchat_album_rounded_button)
            sendButton?.setTextColor(Color.parseColor("#33FFFFFF"))
            previewButton?.isEnabled = false
        }
    }

    private fun sendSelected(urls: ArrayList<String>, raw: Boolean) {
        // The result is built inside runOnUiThread, so setResult and finish run on the main thread
        // whichever thread the retouchUrls callback uses.
        GmacsMediaProvider.retouchUrls(urls) { urls ->
            runOnUiThread{
                val intent = Intent()
                intent.putExtra("selected_media_data", MediaUrlArrayListWrapper(urls))
                intent.putExtra("raw", raw)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Returns the launched Job. The scan runs on IO, and all list and adapter changes happen on
     * Main.
     */
    private fun loadLocalMedia(): Job {
        return scope.launch {
            val scan = GmacsMediaProvider.scanLocalMedia(UIKitEnvi.appContext.contentResolver)
            withContext(Dispatchers.Main) {
                // The first scanned directory becomes the default and is sorted before display. If
                // there are no directories, or the first one is empty, both lists are cleared and
                // a toast reports that nothing is available.
                if (scan.size > 0 && scan[0].mediaList.size > 0) {
                    mediaList.clear()
                    mediaList.addAll(scan[0].mediaList)
                    GmacsMediaProvider.setCurrentDirectory(scan[0])
                    mediaList.sort()
                    albumDirectories.clear()
                    albumDirectories.addAll(scan)
                } else {
                    mediaList.clear()
                    albumDirectories.clear()
                    ToastUtil.showToast(R.string.no_available_picture)
                }
                albumListAdapter?.notifyDataSetChanged()
                mediaAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Rotates the arrow, slides the list in from the top, and makes the overlay visible.
     * hideAlbumList mirrors these steps with the reverse animations.
     */
    private fun showAlbumList() {
        val rotateAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.wchat_rotate_180)
        rotateAnimation.interpolator = LinearInterpolator()
        pullDownImg?.startAnimation(rotateAnimation)
        val slideInAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.albumlist_slide_in_from_top)
        albumRecyclerView?.startAnimation(slideInAnimation)
        albumListLayout?.visibility = View.VISIBLE
    }

    private fun hideAlbumList() {
        val rotateAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.wchat_rotate_180_reverse)
        rotateAnimation.interpolator = LinearInterpolator()
        pullDownImg?.startAnimation(rotateAnimation)
        val slideOutAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.albumlist_slide_out_to_top)
        albumRecyclerView?.startAnimation(slideOutAnimation)
        albumListLayout?.visibility = View.GONE
    }
}
