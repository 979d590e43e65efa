/*
 * A custom IM message of type person_resume_card that carries a resume card. decode reads the
 * fields from JSON, and encode writes them back under the same keys. encodeForSending reuses
 * encode, so the sent form matches the encoded form. getPlainText gives a text summary with the
 * name appended.
 */
package com.wb.college.imimpl.lib.model

import com.common.gmacs.msg.IMMessage
import org.json.JSONException
import org.json.JSONObject

class IMPersonResumeMessage : IMMessage(PERSON_CARD) {
    var name = "张三"
    var icon = ""
    var jobTitle: String = "精品家电维修"
    var resumeImage = ""
    var resumeFileUrl = ""
    var isCenterShow = true
    override fun getPlainText(): String {
        return "简历已发送$name"
    }

    override fun encodeForSending(json: JSONObject) {
        encode(json)
    }

    override fun decode(json: JSONObject) {
        // optString returns an empty string for a missing key, so the default values are
        // overwritten with empty strings.
        name = json.optString("name")
        icon = json.optString("icon")
        jobTitle = json.optString("job_title")
        resumeImage = json.optString("resume_image")
        resumeFileUrl = json.optString("resume_file_url")
        // Any value other than 1 means not centered, and that includes a missing key, which optInt
        // reads as 0.
        isCenterShow = json.optInt("card_location") == 1
    }

    /**
     * A null json turns every put into a no-op, leaving nothing written.
     */
    override fun encode(json: JSONObject?) {
        try {
            json?.put("name", name)
            json?.put("icon", icon)
            json?.put("job_title", jobTitle)
            json?.put("resume_image", resumeImage)
            json?.put("resume_file_url", resumeFileUrl)
            if (isCenterShow) {
                json?.put("card_location", 1) //1 居中显示，0 左
            } else {
                json?.put("card_location", 0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val PERSON_CARD = "person_resume_card"
    }
}
