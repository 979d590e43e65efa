package com.valmevio.imagepickerimpl.lib.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Log
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileOutputStream

/**
 * Saves images into the gallery folder (the public Pictures folder) and has the media scanner
 * pick them up.
 */
class PictureSaveUtil {

    companion object {
        private const val TAG = "PictureSaveUtil"

        /**
         * Decodes a base64 image (a "data:image/...;base64," prefix is allowed) and writes it as a
         * JPEG. False when the text is not base64 of an image or the file cannot be written.
         */
        fun saveImage64ToGallery(context: Context, image64: String): Boolean {
            return try {
                val bitmap = ImageBaseUtil.baseToImage(image64) ?: return false
                val file = newGalleryFile("jpg") ?: return false
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                scan(context, file)
                true
            } catch (e: Exception) {
                Log.d(TAG, "save base64 image failed: " + e.message)
                false
            }
        }

        /**
         * Copies a local image, or one downloaded from an http(s) address, into the gallery
         * folder. Blocks: call it off the main thread.
         */
        fun saveFile2Gallery(context: Context, path: String): Boolean {
            return try {
                val source = if (path.startsWith("http://") || path.startsWith("https://"))
                    Glide.with(context).asFile().load(path).submit().get()
                else File(path)
                if (!source.isFile) {
                    return false
                }
                val extension = source.name.substringAfterLast('.', "jpg").takeIf { it.length in 1..4 } ?: "jpg"
                val file = newGalleryFile(extension) ?: return false
                source.copyTo(file, true)
                scan(context, file)
                true
            } catch (e: Exception) {
                Log.d(TAG, "save image failed: " + e.message)
                false
            }
        }

        private fun newGalleryFile(extension: String): File? {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            if (!dir.exists() && !dir.mkdirs()) {
                return null
            }
            return File(dir, "IMG_" + System.currentTimeMillis() + "." + extension)
        }

        private fun scan(context: Context, file: File) {
            MediaScannerConnection.scanFile(context.applicationContext, arrayOf(file.absolutePath), null, null)
        }
    }
}
