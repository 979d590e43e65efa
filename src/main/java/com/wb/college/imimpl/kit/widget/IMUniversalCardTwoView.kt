/*
 * Renders a universal card chat message of the two-line style. initView inflates one of three
 * layouts by message placement, caches the child views and installs a click handler.
 * setDataForView then fills those views from an IMUniversalCard2Msg through bindCardViews. The
 * message's show type decides which of content, image, price and labels are visible, and each
 * show-type check sets visibility in both outcomes, so binding a new message overrides what the
 * last one left visible. Label TextViews live in a pool that only grows, so a later binding reuses
 * earlier labels and creates just the shortfall. initView must run before setDataForView, since
 * the binding code reads the cached views with !!.
 */
package com.wb.college.imimpl.kit.widget

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.android.gmacs.R
import com.android.gmacs.chat.view.MsgLongClickAction
import com.android.gmacs.chat.view.card.IMMessageView
import com.android.gmacs.chat.view.widget.LabelView
import com.android.gmacs.utils.ImageUtil
import com.android.gmacs.widget.NetworkImageView
import com.common.gmacs.msg.IMMessage
import com.common.gmacs.msg.data.IMUniversalCard2Msg
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.wb.college.imimpl.kit.utils.RouterUtil
import com.valmevio.basekit.kit.basekit.ActivityManagers

import java.util.ArrayList

//两条的样式
class IMUniversalCardTwoView : IMMessageView() {
    /**
     * Views cached by initView from the inflated layout; they stay null until then and are read
     * with !! during binding.
     */
    private var cardImage: NetworkImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var priceView: TextView? = null
    private var priceCopyView: TextView? = null
    private var labelView: LabelView? = null
    /**
     * Pool of label TextViews created on demand; it grows to the largest label count seen, is
     * never trimmed, and surplus entries are hidden instead.
     */
    private val labelViews: ArrayList<TextView> = ArrayList<TextView>()
    private var contentLayout: ConstraintLayout? = null

    /**
     * Long-press menu entries are built from whichever message is currently bound to this view.
     */
    override fun getLongClickActionArray(): ArrayList<MsgLongClickAction> {
        return getLongClickActions(imMessage)
    }

    /**
     * Layout choice: an unbound message gets the centered layout, one sent by the current user the
     * right-aligned layout, and anything else the left-aligned one.
     */
    override fun initView(inflater: LayoutInflater, parentView: ViewGroup, maxWidth: Int): View {
        if (unbound) {
            view = inflater.inflate(R.layout.gmacs_universal_card2_center, parentView, false)
        } else if (sentBySelf) {
            view = inflater.inflate(R.layout.gmacs_universal_card2_right, parentView, false)
        } else {
            view = inflater.inflate(R.layout.gmacs_universal_card2_left, parentView, false)
        }
        // Width is pinned to maxWidth, so the card takes the full width the caller allows, while
        // height wraps its content.
        view.layoutParams = LinearLayout.LayoutParams(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        cardImage = view.findViewById(R.id.iv_card_img)
        titleView = view.findViewById(R.id.tv_card_title)
        contentView = view.findViewById(R.id.tv_card_content)
        priceView = view.findViewById(R.id.tv_card_price)
        priceCopyView = view.findViewById(R.id.tv_card_price_copy)
        labelView = view.findViewById(R.id.label_view)
        contentLayout = view.findViewById(R.id.cl_card_content_layout)
        // The handler reads imMessage on each click rather than capturing it, so it follows
        // whatever message was bound last.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val message = imMessage
                if (message is IMUniversalCard2Msg) {
                    val msg = message
                    val cardExtend: String? = msg.mCardExtend
                    // With no extension JSON, a non-empty action URL is passed to the router as a
                    // JSON object holding the URL, a false needClose flag and a fixed title,
                    // opened from the current activity. An empty URL makes the click do nothing.
                    if (TextUtils.isEmpty(cardExtend)) {
                        if (!TextUtils.isEmpty(msg.mCardActionUrl)) {
                            val obj = JsonObject()
                            obj.addProperty("url", msg.mCardActionUrl)
                            obj.addProperty("needClose", false)
                            obj.addProperty("title", "示例学院")
                            RouterUtil.navigate(ActivityManagers.INSTANCE.getCurrentActivity(), "college://web/openWeb", obj)
                        }
                    } else {
                        try {
                            val parse = JsonParser()
                            val obj = parse.parse(cardExtend).asJsonObject
                            val targetObj = obj["target"]
                            val target = targetObj.asString
                            val actionObj = obj["action"]
                            val action: String = actionObj.asString
                            val data = obj["data"]
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        })
        return view
    }
    /**
     * The cast requires an IMUniversalCard2Msg; any other message type throws ClassCastException
     * here.
     */
    override fun setDataForView(imMessage: IMMessage) {
        super.setDataForView(imMessage)
        val msg = imMessage as IMUniversalCard2Msg
        titleView!!.text = msg.mCardTitle
        bindCardViews(msg)
    }

    /**
     * Show type rules, read across the checks below: NONE_LABEL_CONTENT hides the content text,
     * and NONE_IMG and both NONE_LABEL_IMG variants hide the image. NONE_LABEL_IMG_CONTENT hides
     * the content layout and may show the copy price view instead. All four NONE_LABEL variants
     * hide the labels.
     */
    fun bindCardViews(msg: IMUniversalCard2Msg) {
        if (msg.mCard2ShowType != IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_CONTENT) {
            contentView!!.visibility = View.VISIBLE
            contentView!!.text = msg.mCardContent
        } else {
            contentView!!.visibility = View.GONE
        }
        if ((msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_IMG)
            || (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG)
            || (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT)) {
            cardImage!!.visibility = View.GONE
        } else {
            cardImage!!.visibility = View.VISIBLE
            // The default drawable serves as both placeholder and error image; the picture URL
            // goes through ImageUtil.makeUpUrl with IMG_RESIZE for both dimensions.
            cardImage!!.setDefaultImageResId(R.drawable.wchat_universal_card_img_default).setErrorImageResId(R.drawable.wchat_universal_card_img_default).setImageUrl(ImageUtil.makeUpUrl(msg.mCardPictureUrl, NetworkImageView.IMG_RESIZE, NetworkImageView.IMG_RESIZE))
        }
        if (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT) {
            contentLayout!!.visibility = View.GONE
            // The price is written only when a place is set and the price string, read as a
            // number, is above zero.
            priceCopyView!!.visibility = View.GONE
            if (!TextUtils.isEmpty(msg.mCardPlace) && (msg.mCardPrice.toDoubleOrNull() ?: 0.0) > 0) {
                priceCopyView!!.text = msg.mCardPrice
                priceCopyView!!.visibility = View.VISIBLE
            }
        } else {
            priceCopyView!!.visibility = View.GONE
            contentLayout!!.visibility = View.VISIBLE
            // Example: with a place set, price "12.5" writes 12.5 and the content text. A price of
            // "0", "" or "free" parses to 0.0 or null, fails the check and blanks the price text.
            if (!TextUtils.isEmpty(msg.mCardPlace) && (msg.mCardPrice.toDoubleOrNull() ?: 0.0) > 0) {
                priceView!!.text = msg.mCardPrice
                contentView!!.text = msg.mCardContent
            } else {
                priceView!!.text = ""
            }
        }
        if ((msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL)
            || (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG)
            || (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_CONTENT)
            || (msg.mCard2ShowType == IMUniversalCard2Msg.Card2ShowType.NONE_LABEL_IMG_CONTENT)) {
            labelView!!.visibility = View.GONE
        } else if (msg.mCardLabels != null && msg.mCardLabels.length() > 0) {
            // Hide every pooled label first, so labels left over from a longer previous list stay
            // invisible.
            for (labelTv in labelViews) {
                labelTv.visibility = View.GONE
            }
            labelView!!.visibility = View.VISIBLE
            // Only the shortfall is created: with 2 pooled labels and 4 incoming, indices 2 and 3
            // are built, and with 4 pooled and 1 incoming the range is empty.
            for (i in labelViews.size until msg.mCardLabels.length()) {
                val labelTvLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // Each label sits in its own horizontal LinearLayout wrapper inside the label
                // container; the margin and padding values are raw pixels.
                val layout = LinearLayout(
                    view.context
                )
                layout.orientation = LinearLayout.HORIZONTAL
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                val labelTv = TextView(view.context)
                layoutParams.rightMargin = 6
                labelTv.setBackgroundResource(R.drawable.gmacs_bg_card_label_text)
                labelTv.setTextColor(Color.parseColor("#7D8AA4"))
                labelTv.textSize = 10f
                labelTv.setPadding(10, 5, 10, 5)
                layout.addView(labelTv, layoutParams)
                labelView!!.addView(layout, labelTvLayoutParams)
                labelViews.add(labelTv)
            }
            // After the growth step the pool holds at least as many views as there are labels, so
            // indexing by i stays in range; in the 4-pooled, 1-incoming case only index 0 is
            // shown.
            for (i in 0 until msg.mCardLabels.length()) {
                labelViews[i].visibility = View.VISIBLE
                labelViews[i].text = msg.mCardLabels.optString(i)
            }
        } else {
            labelView!!.visibility = View.GONE
        }
    }
}
