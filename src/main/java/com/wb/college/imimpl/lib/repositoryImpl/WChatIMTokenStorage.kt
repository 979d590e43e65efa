/*
 * Caches the raw token response JSON in DBStorage under "im_token", along with the elapsedRealtime
 * at which it was saved under "im_time". On read, the JSON is parsed and returned only while its
 * age falls inside the token's shortened lifetime; otherwise the caller gets null. A successful
 * fetch writes both keys, and a failed one clears them.
 */
package com.wb.college.imimpl.lib.repositoryImpl

import android.os.SystemClock
import android.text.TextUtils
import com.google.gson.reflect.TypeToken
import com.wb.college.imimpl.lib.interfaces.IIMTokenStorage
import com.wb.college.imimpl.lib.model.CollegeIMInfo
import com.wb.college.imimpl.lib.model.CollegeResponseBean
import com.valmevio.datastorageimpl.lib.utils.DBStorage
import com.valmevio.utilimpl.lib.utils.GsonUtil

class WChatIMTokenStorage : IIMTokenStorage<CollegeIMInfo> {

    override fun getIMTokenFromStorage(): CollegeResponseBean<CollegeIMInfo>? {
        val localResult = DBStorage.getInstance().getString("im_token")
        if (!TextUtils.isEmpty(localResult)) {
            // If no time is stored, the default is the current clock, so the age comes out near
            // zero.
            val storageTime  = DBStorage.getInstance().getLong("im_time",
                SystemClock.elapsedRealtime())
            val type = object : TypeToken<CollegeResponseBean<CollegeIMInfo>>() {}.type
            val bean = GsonUtil.fromJson<CollegeResponseBean<CollegeIMInfo>>(localResult, type)!!
            val validTime = bean.data.tokenTTL
            // elapsedRealtime restarts at boot, so after a reboot the age turns negative and the
            // check rejects the token.
            val currentTimeStamp = SystemClock.elapsedRealtime()
            // Example: tokenTTL 4320 gives 259,200,000 ms minus 172,800,000 ms, so the bean is
            // reused for 86,400,000 ms, one day. A TTL of 2880 or less leaves no window at all.
            val tempTimeStamp = currentTimeStamp - storageTime
            // The TTL is in minutes; the token counts as expired two days before it runs out
            return if (tempTimeStamp >= 0 && tempTimeStamp < validTime * 60L * 1000 - 2L * 24 * 60 * 60 * 1000) {
                bean
            }else {
                null
            }
        }else{
            return null
        }
    }

    override fun storageIMToken(isSuccess: Boolean, result: String) {
        if (isSuccess) {
            DBStorage.getInstance().put("im_token", result)
            // The save time is recorded with the same clock that reads compare against.
            DBStorage.getInstance().put("im_time", SystemClock.elapsedRealtime())
        } else {
            clearIMToken()
        }
    }

    /**
     * The emptied token makes getIMTokenFromStorage return null until the next successful save.
     */
    override fun clearIMToken(){
        DBStorage.getInstance().put("im_token", "")
        DBStorage.getInstance().put("im_time", "")
    }

    companion object
}
