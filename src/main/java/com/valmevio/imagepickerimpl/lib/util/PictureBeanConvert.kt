/*
 * Picks a usable file path and file name from a picker LocalMedia entry, with getFileName falling
 * back to the path from getPath.
 */
package com.valmevio.imagepickerimpl.lib.util

import android.os.Build
import android.text.TextUtils
import com.luck.picture.lib.entity.LocalMedia

class PictureBeanConvert {

    companion object{

        /**
         * 获取图片的路径
         *
         * @param localMedia
         * @return
         */
        @JvmStatic
        fun getPath(localMedia: LocalMedia):String{
            // The order of preference is the compressed file, then the real path for originals,
            // then the Android Q copy path on API 29 and above, and otherwise the raw path.
            return if(!TextUtils.isEmpty(localMedia.compressPath)){
                localMedia.compressPath
            }else{
                if(localMedia.isOriginal){
                    localMedia.realPath
                }else{
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
                        localMedia.androidQToPath
                    }else{
                        localMedia.path
                    }

                }
            }
        }

        /**
         * 获取图片的name
         *
         * @param localMedia
         * @return
         */
        @JvmStatic
        fun getFileName(localMedia:LocalMedia):String{
            if(TextUtils.isEmpty(localMedia.fileName)){
                val path = PictureBeanConvert.getPath(localMedia)
                // With no slash, lastIndexOf is -1, so startIndex is 0 and the whole path is
                // returned; "/a/b.jpg" gives "b.jpg".
                val startIndex = path.lastIndexOf("/")+1 //取倒数第一个斜杠后面的字符
                return path.substring(startIndex)
            }else{
                return localMedia.fileName
            }
        }
    }
}
