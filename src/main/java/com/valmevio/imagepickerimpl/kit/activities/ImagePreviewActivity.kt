/*
 * Shows a full-screen image preview. The activity hides the status bar and action bar and sets up
 * Fragmentation. It then reads a string from the imageExtra bundle on its intent and passes it to
 * a PicturePreListFragment under the same imageListsKey. A missing bundle or an empty string
 * becomes "{}".
 */
package com.valmevio.imagepickerimpl.kit.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.valmevio.imagepickerimpl.R
import com.valmevio.imagepickerimpl.kit.fragments.PicturePreListFragment
import me.yokeyword.fragmentation.Fragmentation
import me.yokeyword.fragmentation.SupportActivity

class ImagePreviewActivity : SupportActivity() {
    companion object {
        const val imageListsKey = "imageLists"
        const val imageExtraKey = "imageExtra"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ip_pictures_preview)
        // 隐藏StatusBar
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        val actionBar = actionBar
        if (null != actionBar)
            actionBar.hide()

        // Fragmentation is configured before loadRootFragment below, which relies on it.
        Fragmentation.builder()
                .stackViewMode(Fragmentation.BUBBLE)
                .debug(false)
                .install()

        val  data = getImageData()
        val imagePreviewFragment = newPreviewFragment(data)
        // After recreation the restored fragment is already present, so a second root fragment is
        // not stacked on top of it.
        if (null == this.findFragment(PicturePreListFragment::class.java)) {
            this.loadRootFragment(R.id.ip_preview_main, imagePreviewFragment)
        }
    }
    override fun finish() {
        super.finish()
        // The exit animation is applied after finish so that it replaces the default close
        // transition.
        overridePendingTransition(R.anim.no_anim, R.anim.ip_gallery_exit)
    }
    private fun newPreviewFragment(data: String): PicturePreListFragment {

        val fragmentBundle = Bundle()
        fragmentBundle.putString(imageListsKey, data)

        val fragment = PicturePreListFragment()
        fragment.arguments = fragmentBundle

        return fragment
    }

    /**
     * Both a missing bundle and a null or empty value resolve to "{}", so data is non-null when it
     * reaches the elvis.
     */
    private fun getImageData(): String {
        val argumentBundle = this.intent.getBundleExtra(imageExtraKey)
        var data: String? = ""
        if (null != argumentBundle) {
            data = argumentBundle.getString(imageListsKey)
            if (TextUtils.isEmpty(data))
                data = "{}"
        } else {
            data = "{}"
        }
        return data ?: throw NullPointerException()
    }
}
