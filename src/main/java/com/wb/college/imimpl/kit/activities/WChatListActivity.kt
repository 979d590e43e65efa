/*
 * Shows the message list screen: a toolbar with a back button and a fixed title, and a
 * ChatUserListFragment placed in the im_chat_list container. The fragment receives a client index
 * in its arguments. On a fresh start that index comes from the launching intent. On recreation it
 * comes from the saved state bundle, where onSaveInstanceState stores it along with a marker flag.
 * Pause and resume keep track of whether the screen is in the foreground, so a back press can
 * choose how to close.
 */
package com.wb.college.imimpl.kit.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.gmacs.utils.FixHuaWeiLeak
import com.wb.college.imimpl.R
import com.wb.college.imimpl.kit.fragment.ChatUserListFragment
import com.valmevio.basekit.kit.basekit.BaseActivity

class WChatListActivity : BaseActivity() {

    lateinit var backImageView: ImageView

    private lateinit var titleTextView: TextView

    /**
     * Index passed to the fragment as its "clientIndex" argument; it stays 0 when neither the
     * intent nor the saved state carries one.
     */
    private var clientIndex = 0

    private var isPaused = false

    override fun getLayoutId(): Int {
        return R.layout.im_chat_list
    }

    override fun initData() {
    }

    override fun initView() {
        val toolBar = findViewById<ViewGroup>(R.id.im_chat_list_toolBar)
        backImageView = toolBar.findViewById(R.id.im_back_btn)
        titleTextView = toolBar.findViewById(R.id.im_title_text)
        titleTextView.text = "消息"

        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        var contentFragment: Fragment
        var pageFragment = ChatUserListFragment()
        var args = Bundle()
        args.putInt("clientIndex", clientIndex)
        // A fragment whose state is already saved cannot take new arguments, so the check guards
        // setArguments; a freshly built fragment always passes it.
        if (!pageFragment.isStateSaved)
            pageFragment.setArguments(args)
        contentFragment = pageFragment
        var infoListTag = ChatUserListFragment::class.java.simpleName
        // replace removes any fragment already in the container, and the class simple name becomes
        // the tag for finding it later.
        ft.replace(R.id.im_chat_list, contentFragment!!, infoListTag)
        ft.commitAllowingStateLoss()
    }

    override fun initViewModel() {
    }

    override fun initListeners() {
        backImageView.setOnClickListener {
            onBackPressed()
        }
    }


    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    // While paused, close the screen directly instead of the default back handling
    override fun onBackPressed() {
        if (isPaused) finish() else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isResumeState", true)
        outState.putInt("clientIndex", clientIndex)
    }

    override fun onDestroy() {
        super.onDestroy()
        FixHuaWeiLeak.fix(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The marker flag marks a bundle written by onSaveInstanceState, as opposed to a fresh
        // start; with no bundle or no flag the intent extra is used instead, so an intent carrying
        // clientIndex 3 gives 3.
        val isResumeNormal = savedInstanceState?.getBoolean("isResumeState") ?: false
        clientIndex = if (isResumeNormal) {
            savedInstanceState?.getInt("clientIndex") ?: 0
        } else {
            intent.getIntExtra("clientIndex", 0)
        }
    }
}
