/*
 * Shows the messages contained in a batch-forwarded message as a list, filled from one of two
 * sources picked by the launching intent. If the intent carries JSON strings under
 * "batchForwardMsgs", loadJsonData parses them on the device. Otherwise loadData requests the
 * messages from the client's MessageManager in pages of 50 ids taken from "msgids". Both loaders
 * fill mMsgList, which was handed to the adapter, and then notify it. Pull-to-refresh and
 * load-more rerun whichever loader initData picked.
 */
package com.android.gmacs.forward.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.gmacs.R
import com.android.gmacs.activity.BaseActivity
import com.android.gmacs.forward.adapter.BatchForwardAdapter
import com.android.gmacs.utils.SerMap
import com.android.gmacs.utils.ToastUtil
import com.android.gmacs.widget.GmacsHintDialog
import com.android.gmacs.widget.swipeRecyclerView.SwipeRecyclerView
import com.common.gmacs.core.MessageManager
import com.common.gmacs.core.WChatClient
import com.common.gmacs.parse.message.BatchForwardMsgItem
import com.common.gmacs.parse.message.Message
import com.common.gmacs.utils.StringUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

class BatchForwardMsgViewerActivity : BaseActivity() {

    /**
     * Each intent extra is read once, on first use; missing numeric extras fall back to 0 or -1.
     */
    private val forwardMsgId: Long by lazy {intent.getLongExtra("msgid", 0)}
    private val senderid: String? by lazy {intent.getStringExtra("senderid")}
    private val sendersource: Int by lazy {intent.getIntExtra("sendersource", -1)}
    private val receiverid: String? by lazy {intent.getStringExtra("receiverid")}
    private val receiverSource: Int by lazy {intent.getIntExtra("receiversource", -1)}
    /**
     * The order of these ids sets the paging order in server mode and the display order in JSON
     * mode.
     */
    private val msgids: List<String>? by lazy {intent.getStringArrayExtra("msgids")?.toList()}
    private val mMsdSenderRecvMap: SerMap by lazy {intent.getSerializableExtra("msgsendrecvmap") as SerMap}
    /**
     * A non-null value switches every load to local JSON parsing.
     */
    private val mJsonMsgList: ArrayList<String>? by lazy {intent.getStringArrayListExtra("batchForwardMsgs")}


    lateinit var mRefreshLayout :SwipeRefreshLayout
    lateinit var mRecyclerView: SwipeRecyclerView
    lateinit var mAdapter: BatchForwardAdapter

    /**
     * The adapter receives this same list object, so the loaders change it in place and then call
     * notifyDataSetChanged.
     */
    private var mMsgList: MutableList<BatchForwardMsgItem> = mutableListOf()
    private val pageSize = 50

    /**
     * Index in msgids where the next page starts; it advances only after a successful response.
     */
    var currentPos: Int = 0

    /**
     * The date-range header is inflated once and kept here, so later pages reuse it rather than
     * adding another.
     */
    private var mDateView: View? = null

    /**
     * Formats the update times of two items as yyyy/MM/dd and joins them as "start -- end".
     */
    private fun getDateRange(start: BatchForwardMsgItem, end: BatchForwardMsgItem): String {
        val cal: Calendar = Calendar.getInstance()
        val fullDateFormat: SimpleDateFormat = SimpleDateFormat.getDateTimeInstance() as SimpleDateFormat
        fullDateFormat.applyPattern("yyyy/MM/dd")

        cal.setTimeInMillis(start.message.mMsgUpdateTime)
        var startTime: String = fullDateFormat.format(cal.getTime()) + " -- "
        cal.setTimeInMillis(end.message.mMsgUpdateTime)
        startTime += fullDateFormat.format(cal.getTime())

        return startTime

    }


    private fun loadData(){
        mAdapter.setQueryParam(forwardMsgId, senderid, sendersource, receiverid, receiverSource)

        // Caps the page at the end of msgids: with 120 ids and currentPos 100, to is 120, not 150.
        val to: Int = if (currentPos + pageSize > (msgids?.size ?: 0)) (msgids?.size ?: 0) else (currentPos + pageSize)

        // If msgids is null, this list is null too, so it skips the empty check below and the
        // request still goes out.
        val msgIdList: List<String>? = msgids?.subList(currentPos, to)

        // An empty slice means every id has been requested, so the only step left is to stop the
        // spinner.
        if (msgIdList != null && msgIdList.isEmpty()) {
            mRefreshLayout.isRefreshing = false;
            return;
        }
        val dateView: View = mDateView ?: layoutInflater.inflate(R.layout.wchat_batch_forward_date_range_header_item, null)
        dateView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        var wChatClient: WChatClient = WChatClient.at(clientIndex)
        wChatClient.messageManager.getForwardMsgs(forwardMsgId, senderid, sendersource, receiverid, receiverSource,
            msgIdList, mMsdSenderRecvMap.map, object : MessageManager.GetForwardMsgsCb {
                override fun done(
                    errCode: Int,
                    errorMsg: String,
                    list: List<BatchForwardMsgItem>
                ) {
                    if (errCode == 0) {
                        // The view changes are posted to the UI thread, whichever thread calls
                        // done.
                        runOnUiThread {
                            if (list.size > 0) {
                                val dateRange = dateView.findViewById<TextView>(R.id.time)
                                // The range runs from the first item ever loaded to the last item
                                // of this page, so it widens as pages arrive.
                                dateRange.text = getDateRange(if (mMsgList.isEmpty()) list[0] else mMsgList[0], list[list.size - 1])
                            }
                            if (mDateView == null) {
                                mRecyclerView.addHeaderView(dateView)
                                mDateView = dateView
                            }
                            // On an error currentPos stays where it was, so the next load asks for
                            // the same page again.
                            currentPos = to;
                            mMsgList.addAll(list)
                            mAdapter?.notifyDataSetChanged()
                            val isLoadAll: Boolean = mMsgList.isEmpty()
                            // The second argument is true while ids remain past this page.
                            mRecyclerView.loadMoreFinish(isLoadAll, to < (msgids?.size ?: 0))
                        }
                    } else {
                        ToastUtil.showToast("errcode:" + errCode + " errmsg:" + errorMsg)
                    }
                    mRefreshLayout.isRefreshing = false;
                }
            })
    }

    private fun loadJsonData() {
        mAdapter.setJsonMsgs(mJsonMsgList)

        // Clearing first lets a refresh rebuild the list instead of appending duplicates.
        mMsgList.clear()

        var resultList = ArrayList<BatchForwardMsgItem>()
        if (mJsonMsgList == null) {
            return
        }
        mJsonMsgList?.forEach {
            val json = JSONObject(it)
            val item = BatchForwardMsgItem()
            val msg = Message()
            msg.msgContent = Message.parseMsgContent(json.optString("content"))
            item.message = msg
            item.message.mMsgId = StringUtil.parseLong(json.optString("msg_id", ""))
            item.message.mMsgUpdateTime = StringUtil.parseLong(json.optString("create_time", ""))
            item.avatar = json.optString("sender_avatar", "")
            item.sender_name = json.optString("sender_name", "")
            resultList.add(item)
        }

        // Keeps only parsed items whose msg_id is in msgids, in msgids order. An id listed twice
        // adds the same item twice, and with no msgids nothing is kept.
        var tempList = msgids ?: listOf()
        tempList.forEach {
           val msgItem = resultList.firstOrNull { item -> item.message.mMsgId == StringUtil.parseLong(it) }
            if (msgItem != null) {
                mMsgList.add(msgItem)
            }
        }

        runOnUiThread {
            mRefreshLayout.isRefreshing = false
            // If nothing matched, a one-button hint dialog appears instead, and confirming it
            // closes the activity.
            if (mMsgList.size > 0) {
                mAdapter?.notifyDataSetChanged()
            }else {
                val gmacsHintDialog = GmacsHintDialog(this,
                    GmacsHintDialog.ButtonMode.ONLY_RIGHT,
                    "多层嵌套的消息只能展开两层")
                gmacsHintDialog.show()
                gmacsHintDialog.setConfirmListener {
                    gmacsHintDialog.dismiss()
                    finish()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_forward_msg_viewer)
    }

    /**
     * Depends on the views that initView finds, so initView must have run first.
     */
    override fun initData() {
        mAdapter = BatchForwardAdapter(this, mMsgList, clientIndex)
        mRecyclerView.adapter = mAdapter

        if (mJsonMsgList != null) {
            loadJsonData()
        } else {
            loadData()
        }
    }


    override fun initView() {
        setTitle(intent.getStringExtra("title"))
        mRefreshLayout = findViewById(R.id.refresh_layout)
        mRecyclerView = findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        // In paged mode a refresh does not reset currentPos; it asks for the page after the last
        // one loaded.
        mRefreshLayout.setOnRefreshListener {
            if (mJsonMsgList != null) {
                loadJsonData()
            } else {
                loadData()
            }
        }
        mRecyclerView.setLoadMoreListener {
            if (mJsonMsgList != null) {
                loadJsonData()
            } else {
                loadData()
            }
        }
    }
}
