/*
 * Converts between image files, Bitmaps and Base64 text. imageToBase64 reads a file, re-encodes it
 * as JPEG at quality 60 and returns single-line Base64. baseToImage accepts either plain Base64 or
 * a data URI and decodes it back to a Bitmap.
 */
package com.valmevio.imagepickerimpl.lib.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.FileInputStream

class ImageBaseUtil {

    companion object{

        /**
         * 把图片转换为base64字符串
         *
         * @param path
         * @return
         */
        @JvmStatic
        fun imageToBase64(path : String): String {
            var fis : FileInputStream ?= null
            var bos = ByteArrayOutputStream()
            try {
                fis = FileInputStream(path)
                val bitmap = BitmapFactory.decodeStream(fis)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos)
                // 转为byte数组
                val bytes: ByteArray = bos.toByteArray()
                // Base64.DEFAULT wraps its output with newlines, and removing them yields one
                // continuous line.
                return Base64.encodeToString(bytes, Base64.DEFAULT)
                    .replace("\n", "")
            }catch (e : Exception){
                e.printStackTrace()
            }finally {
                fis?.close()
                bos.close()
            }
            // This is reached only after an exception, so any read or decode failure yields an
            // empty string.
            return ""
        }


        /**
         * 将base64 转换为bitmap
         *
         * @param image64
         * @return
         */
        @JvmStatic
        fun baseToImage(image64: String): Bitmap? {
            if(TextUtils.isEmpty(image64)){
                return null
            }
            var content = image64
            //将base64 中的data:image/jpeg;base64, 去掉
            if(image64.contains(",")){
                // For "data:image/jpeg;base64,AAAA" this keeps "AAAA", the segment after the first
                // comma.
                content = image64.split(",")[1]
            }
            val decode = Base64.decode(content, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decode, 0, decode.size)
        }
    }
}
