/*
 * A debug screen that builds a JSON jump protocol for opening a React Native container and lets
 * the user pick a host state. The protocol is built from a bundle id, a status bar color and two
 * display switches. initView binds the lateinit widgets, so it must run before initListener and
 * initData, which read them. Text watchers and switch listeners each rebuild jumpProtocol through
 * refreshProtocolJson, and initData fills in defaults and builds it once. Clicking the enter view
 * hands the latest jumpProtocol to RouterUtil.
 */
package com.valmevio.collegernimpl.kit.fragments

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.valmevio.basekit.kit.basekit.BaseFragment
import com.valmevio.collegernimpl.R
import com.valmevio.collegernimpl.kit.utils.RouterUtil
import com.dortefen.rn.switcher.RNHostSwitcher

class RNReleaseDebugPage : BaseFragment(), View.OnClickListener{

    private lateinit var etBundleId: EditText
    private lateinit var rtbRelease: RadioButton
    private lateinit var rtbTest: RadioButton
    private lateinit var rtbAlpha: RadioButton
    private lateinit var switchIsFullScreen: SwitchCompat
    private lateinit var switchIsHeaderImage: SwitchCompat
    private lateinit var etStatusBarColor: EditText
    private lateinit var statusBarColorPreview: View
    private lateinit var etProtocolJson: EditText
    private lateinit var tvEnterRNPage: TextView
    private var defaultJson = JsonObject()
    /**
     * Pretty printing makes the preview indented and multi-line rather than a single compact
     * string.
     */
    val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * A new object replaces this on every refresh, so onClick always reads the most recent build;
     * it holds bundleId, control and setting.
     */
    var jumpProtocol = JsonObject()
    var jumpControl = JsonObject()
    var jumpUiParams = JsonObject()

    override fun layoutId(): Int {
        return R.layout.rn_release_debug_page
    }

    override fun initView(view: View) {
        etBundleId = view.findViewById(R.id.rn_et_bundle_id)
        rtbRelease = view.findViewById(R.id.rn_rb_release)
        rtbTest = view.findViewById(R.id.rn_rb_test)
        rtbAlpha = view.findViewById(R.id.rn_rb_alpha)
        switchIsFullScreen = view.findViewById(R.id.rn_switch_fullscreen)
        switchIsHeaderImage = view.findViewById(R.id.rn_switch_header_image)
        etStatusBarColor = view.findViewById(R.id.rn_et_status_color)
        statusBarColorPreview = view.findViewById(R.id.rn_color_preview)
        etProtocolJson = view.findViewById(R.id.rn_et_protocol)
        tvEnterRNPage = view.findViewById(R.id.rn_tv_jump_release_page)
    }

    override fun initViewModel() {

    }

    override fun initListener() {
        etBundleId.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Every edit to the bundle id rebuilds the protocol, so the preview follows each
            // keystroke.
            override fun afterTextChanged(s: Editable?) {
                refreshProtocolJson()
            }

        })

        // 状态栏颜色变化监听
        etStatusBarColor.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Color.parseColor throws on partial input such as "#22FF0", and the catch
                // swallows it. In that case both the preview color and the JSON keep their last
                // values until the text parses again.
                try {
                    val colorStr = etStatusBarColor.text.toString()
                    statusBarColorPreview.setBackgroundColor(Color.parseColor(colorStr))
                    refreshProtocolJson()
                } catch (e: Exception) {
                }
            }

        })

        //监听switch checked状态
        rtbRelease.setOnCheckedChangeListener{_, isChecked->
            if (isChecked){
                // Only the button that becomes checked calls switchState: release maps to 0, test
                // to 1 and alpha to 2. These buttons never touch the JSON.
                RNHostSwitcher.getInstance().switchState(0)
            }
        }
        rtbAlpha.setOnCheckedChangeListener{_, isChecked->
            if (isChecked){
                RNHostSwitcher.getInstance().switchState(2)
            }
        }
        rtbTest.setOnCheckedChangeListener{_, isChecked->
            if (isChecked){
                RNHostSwitcher.getInstance().switchState(1)
            }
        }

        // Either switch rebuilds the protocol so its boolean appears in the setting object.
        switchIsFullScreen.setOnCheckedChangeListener{_, isChecked->
           refreshProtocolJson()
        }

        switchIsHeaderImage.setOnCheckedChangeListener{_, isChecked->
            refreshProtocolJson()
        }

        tvEnterRNPage.setOnClickListener(this)
    }


    override fun initData() {
        etBundleId.setText("900")
        rtbTest.isChecked = true
        rtbRelease.isChecked = false
        rtbAlpha.isChecked = false
        switchIsHeaderImage.isChecked = false
        switchIsFullScreen.isChecked = true

        // 设置默认状态栏颜色
        etStatusBarColor.setText("#22FF00")
        statusBarColorPreview.setBackgroundColor(Color.parseColor("#22FF00"))

        // This is called directly so the host state matches the default test selection even if no
        // radio listener fires.
        RNHostSwitcher.getInstance().switchState(1)

        // 初始化 JSON 预览
        refreshProtocolJson()
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when(v.id) {
            // Passes the object from the most recent refreshProtocolJson call, not a copy.
            R.id.rn_tv_jump_release_page -> RouterUtil.getInstance().openRNContainer(activity as AppCompatActivity, jumpProtocol)
        }
    }

    /**
     * 更新 JSON 预览
     */
    private fun refreshProtocolJson() {
        // Fresh objects on each call drop stale properties and leave any previously handed-out
        // protocol unchanged.
        jumpUiParams = JsonObject()
        jumpControl = JsonObject()
        jumpProtocol = JsonObject()

        // 添加参数
        jumpUiParams.addProperty("isFullScreen", switchIsFullScreen.isChecked)
        // statusBarMode is always "dark", and control stays an empty object. With the defaults,
        // the result is
        // {"bundleId":"900","control":{},"setting":{"isFullScreen":true,"statusBarMode":"dark","statusBarColor":"#22FF00","isHeaderImage":false}}.
        jumpUiParams.addProperty("statusBarMode", "dark")
        // The raw text is written without validation, so a refresh started by another widget can
        // carry a color string that does not parse.
        jumpUiParams.addProperty("statusBarColor", etStatusBarColor.text.toString())
        jumpUiParams.addProperty("isHeaderImage", switchIsHeaderImage.isChecked)
        jumpProtocol.addProperty("bundleId", etBundleId.text.toString())
        jumpProtocol.add("control", jumpControl)
        jumpProtocol.add("setting", jumpUiParams)
        // 格式化输出到 EditText
        etProtocolJson.setText(gson.toJson(jumpProtocol))
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
