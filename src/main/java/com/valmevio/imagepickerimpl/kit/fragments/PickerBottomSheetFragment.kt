/*
 * Shows a bottom sheet dialog whose content is either a view passed to a constructor or the
 * inflated ip_picture_select_dialog layout, and forwards taps on that content to a
 * BottomSheetClickListener; the style is set in onCreate, the view is built in onCreateView and
 * the listeners are set in onViewCreated.
 */
package com.valmevio.imagepickerimpl.kit.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valmevio.imagepickerimpl.R

//弹出框弹出部分
class PickerBottomSheetFragment : BottomSheetDialogFragment, View.OnClickListener {

    /**
     * Kept across view recreation, so a later onCreateView returns this same view instead of
     * inflating a new one.
     */
    private var rootView: View? = null
    private var clickListener: BottomSheetClickListener? = null

    constructor() : super() {
    }

    constructor(rootView: View,) : this() {
        this.rootView = rootView
    }

    constructor(rootView: View,clickListener: BottomSheetClickListener) : this(rootView) {
        this.clickListener = clickListener
    }

    constructor(clickListener: BottomSheetClickListener) : this() {
        this.clickListener = clickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.IPBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates only when no view was given; the next step detaches a reused view from an
        // earlier parent, because a view that has a parent cannot be added to a new container.
        if (rootView==null){
            rootView = inflater.inflate(R.layout.ip_picture_select_dialog, container,false)
        }
        (rootView?.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
    }

    private fun setViews() {

    }

    /**
     * Only direct children get this fragment as their click listener, not deeper descendants; a
     * root that is not a ViewGroup is made clickable itself.
     */
    private fun initListener() {
        if (rootView is ViewGroup){
            val count = (rootView as ViewGroup).childCount
            for (i in 0 until count){
                val view = (rootView as ViewGroup).getChildAt(i)
                view.setOnClickListener(this)
            }
        }else if (rootView!=null){
            rootView?.setOnClickListener (this)
        }
    }

    override fun onClick(v: View) {
        clickListener?.onClick(v)
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here so the dialog keeps no reference to the caller after detaching; later taps
        // then do nothing.
        clickListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    public interface BottomSheetClickListener {
        fun onClick(v: View)
    }

}
