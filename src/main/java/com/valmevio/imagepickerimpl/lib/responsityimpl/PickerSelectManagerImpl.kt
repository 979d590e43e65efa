/*
 * Every gallery request goes through gallery, which sets up an image-only picker with the Glide
 * engine, compression and no camera tile. The public gallery methods differ only in count, crop
 * and request code, and the head-picture method adds a round mask and a 1:1 ratio. The camera
 * request is built separately but uses the same engine and compression.
 */
package com.valmevio.imagepickerimpl.lib.responsityimpl

import android.app.Activity
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.valmevio.imagepickerimpl.lib.services.IPickerSelectManager

/**
 * Opens PictureSelector's gallery or camera for a result. The request codes are the ones the
 * providers' onActivityResult handle: SelectImageProvider 2000, 2001, 2003, 2004 and
 * SelectUserImageProvider 2002.
 */
class PickerSelectManagerImpl : IPickerSelectManager {

    /**
     * These values must match the codes the providers check in onActivityResult, so changing one
     * here means changing it there too.
     */
    companion object {
        const val REQUEST_SINGLE_CROP = 2000
        const val REQUEST_SINGLE = 2001
        const val REQUEST_USER = 2002
        const val REQUEST_MULTI = 2003
        const val REQUEST_CAMERA = 2004
    }

    override fun singleCropSelect(activity: Activity) {
        gallery(activity, 1, true).forResult(REQUEST_SINGLE_CROP)
    }

    override fun singleSelect(activity: Activity) {
        gallery(activity, 1, false).forResult(REQUEST_SINGLE)
    }

    override fun multiSelect(activity: Activity, number: Int, crop: Boolean) {
        gallery(activity, number, crop).forResult(REQUEST_MULTI)
    }

    override fun openCamera(activity: Activity, crop: Boolean) {
        PictureSelector.create(activity)
            .openCamera(PictureMimeType.ofImage())
            .imageEngine(GlideImageLoadEngine())
            .isEnableCrop(crop)
            .isCompress(true)
            .forResult(REQUEST_CAMERA)
    }

    /**
     * One image for the user's head picture, cropped square under a round mask.
     */
    override fun singleUserSelect(activity: Activity) {
        // gallery already turns crop on; the calls after it add the round dimmed mask and force a
        // square crop box.
        gallery(activity, 1, true)
            .circleDimmedLayer(true)
            .withAspectRatio(1, 1)
            .forResult(REQUEST_USER)
    }

    private fun gallery(activity: Activity, number: Int, crop: Boolean): PictureSelectionModel {
        // Counts below 1 become 1. For example, number 0 gives single mode with a maximum of 1,
        // and number 3 gives multiple mode with a maximum of 3.
        val max = if (number < 1) 1 else number
        return PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideImageLoadEngine())
            .selectionMode(if (max > 1) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
            .maxSelectNum(max)
            .isCamera(false)
            .isEnableCrop(crop)
            .isCompress(true)
    }
}
