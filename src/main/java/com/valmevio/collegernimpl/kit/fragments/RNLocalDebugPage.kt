/*
 * Builds a debug form whose IP, status bar color and switch values are turned into a JSON protocol
 * that a click hands to RouterUtil.openRNContainer. initView binds the lateinit views, initData
 * sets defaults and builds the first protocol, and initListener attaches watchers so each edit
 * rebuilds jumpProtocol through updateProtocolJson. That method also shows the result as
 * pretty-printed text. The radio buttons do not touch the JSON; they push a host state straight
 * into the RNHostSwitcher singleton.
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

class RNLocalDebugPage : BaseFragment(), View.OnClickListener {
    //ip地址
    private lateinit var etIpaddress: EditText

    //正式
    private lateinit var rtbRelease: RadioButton

    //测试
    private lateinit var rtbTest: RadioButton

    //预发布
    private lateinit var rtbAlpha: RadioButton

    //全面屏
    private lateinit var switchIsFullScreen: SwitchCompat
    private lateinit var switchIsHeaderImage: SwitchCompat
    private lateinit var etStatusBarColor: EditText
    /**
     * Shows the status bar color only after its text has parsed.
     */
    private lateinit var statusBarColorPreview: View

    //协议栈
    private lateinit var etProtocolJson: EditText

    //跳转到RN调试页面
    private lateinit var tvEnterRNPage: TextView
    private var emptyJson = JsonObject()
    /**
     * Replaced by a new object on every updateProtocolJson call rather than mutated, so a
     * reference taken earlier keeps its old content.
     */
    var jumpProtocol = JsonObject()
    var jumpControl = JsonObject()
    var jumpUiParams = JsonObject()
    /**
     * Pretty printing only affects the indented text shown in etProtocolJson, not the object
     * passed on click.
     */
    val gson: Gson = GsonBuilder().setPrettyPrinting().create()


    override fun initData() {
        etIpaddress.setText("127.0.0.1")

        // Setting the buttons does not by itself choose the host, so the matching test state is
        // also pushed explicitly below.
        rtbTest.isChecked = true
        rtbRelease.isChecked = false
        rtbAlpha.isChecked = false

        switchIsHeaderImage.isChecked = false
        switchIsFullScreen.isChecked = true

        etStatusBarColor.setText("#22FF00")
        statusBarColorPreview.setBackgroundColor(Color.parseColor("#22FF00"))
        // 1: test host
        RNHostSwitcher.getInstance().switchState(1)

        updateProtocolJson();
    }

    override fun initListener() {
        etIpaddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Rebuilds after every edit, so the protocol holds the field's current text, even
                // a partial or empty address.
                updateProtocolJson()
            }
        })

        etStatusBarColor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // Color.parseColor throws IllegalArgumentException on text such as a half-typed
                // "#22FF0". The catch then skips both the preview and the rebuild, so jumpProtocol
                // keeps the last valid color until another field triggers updateProtocolJson.
                try {
                    val value = etStatusBarColor.text.toString()

                    statusBarColorPreview.setBackgroundColor(Color.parseColor(value))

                    updateProtocolJson()
                } catch (e: Exception) {
                }
            }
        })


        // 0: release host
        rtbRelease.setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                // Because only a true value acts, unchecking a button never changes the host.
                RNHostSwitcher.getInstance().switchState(0)
            }
        }

        // 2: alpha host
        rtbAlpha.setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                RNHostSwitcher.getInstance().switchState(2)
            }
        }

        // 1: test host
        rtbTest.setOnCheckedChangeListener { _, isCheck ->
            if (isCheck) {
                RNHostSwitcher.getInstance().switchState(1)
            }
        }

        // The listener arguments are unused, because updateProtocolJson reads both switches back
        // itself.
        switchIsFullScreen.setOnCheckedChangeListener { buttonView, isChecked ->
            updateProtocolJson()
        }

        switchIsHeaderImage.setOnCheckedChangeListener { buttonView, isChecked ->
            updateProtocolJson()
        }

        tvEnterRNPage.setOnClickListener(this)

    }

    override fun initView(v: View) {
        // Every lateinit field must be assigned here before initData, initListener or
        // updateProtocolJson reads it, or Kotlin throws UninitializedPropertyAccessException.
        etIpaddress = v.findViewById(R.id.rn_et_ip_address)
        rtbRelease = v.findViewById(R.id.rn_rb_release)
        rtbTest = v.findViewById(R.id.rn_rb_test)
        rtbAlpha = v.findViewById(R.id.rn_rb_alpha)
        switchIsFullScreen = v.findViewById(R.id.rn_switch_fullscreen)
        switchIsHeaderImage = v.findViewById(R.id.rn_switch_header_image)
        etStatusBarColor = v.findViewById(R.id.rn_et_status_color)
        statusBarColorPreview = v.findViewById(R.id.rn_color_preview)
        etProtocolJson = v.findViewById(R.id.rn_et_protocol)
        tvEnterRNPage = v.findViewById(R.id.rn_tv_jump_debug_page)

    }

    override fun initViewModel() {
    }

    override fun layoutId(): Int {
        return R.layout.rn_local_debug_page
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.rn_tv_jump_debug_page -> {
                // The cast needs the fragment to be attached to an AppCompatActivity; a null or
                // different activity makes it throw. The chosen host is not in jumpProtocol,
                // because it lives in RNHostSwitcher.
                RouterUtil.getInstance().openRNContainer(activity as AppCompatActivity, jumpProtocol)
            }
        }
    }


    private fun updateProtocolJson() {
        jumpUiParams = JsonObject()
        jumpControl = JsonObject()
        jumpProtocol = JsonObject()

        jumpUiParams.addProperty("isFullScreen", switchIsFullScreen.isChecked)
        jumpUiParams.addProperty("statusBarMode", "dark")
        jumpUiParams.addProperty("statusBarColor", etStatusBarColor.text.toString())
        jumpUiParams.addProperty("isHeaderImage", switchIsHeaderImage.isChecked)
        jumpProtocol.addProperty("bundleId", "900")
        jumpProtocol.addProperty("ipAddress", etIpaddress.text.toString())
        // control is always an empty object, because nothing here adds to jumpControl.
        jumpProtocol.add("control", jumpControl)
        jumpProtocol.add("setting", jumpUiParams)
        // The text box only displays the result and is never read back, so editing it does not
        // change what onClick sends.
        etProtocolJson.setText(gson.toJson(jumpProtocol))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
