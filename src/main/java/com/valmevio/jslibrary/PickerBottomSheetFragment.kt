/*
 * Shows a bottom-sheet dialog that hosts either a caller-supplied view or the default picker
 * layout, and forwards clicks on that view's direct children to a BottomSheetClickListener.
 * onCreateView settles the view, onViewCreated wires its children to this fragment, and onClick
 * relays each click to the listener until onDetach drops it.
 */
package com.valmevio.jslibrary

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dortefen.mobile.base.misandroidjslibrary.R

/**
 * 底部弹窗Fragment
 */
class PickerBottomSheetFragment : BottomSheetDialogFragment, View.OnClickListener {

    constructor(view : View):super(){
        mView = view
    }

    constructor(view : View,clickListener: BottomSheetClickListener):this(view){
        this.mClickListener = clickListener
    }

    constructor(clickListener: BottomSheetClickListener):super(){
        this.mClickListener = clickListener
    }

    constructor():super()

    private var mView : View?=null
    private var mClickListener : BottomSheetClickListener ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the bottom-sheet theme; setStyle must run before the dialog is created.
        setStyle(STYLE_NORMAL,R.style.JSBottomSheetDialogTheme)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.setCanceledOnTouchOutside(false)
        if(mView == null){
            mView = inflater.inflate(R.layout.ip_picture_select_dialog, container,false)
        }
        (mView?.parent as? ViewGroup)?.removeView(mView)
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
    }

    private fun initListener() {
        mView?.let {
            // Only direct children get the listener; views nested inside those children do not.
            if(it is ViewGroup){
                    val childCount = it.childCount
                    for(i in 0 until childCount){
                        it.getChildAt(i).setOnClickListener(this)
                    }
            }else{
                it.setOnClickListener(this)
            }
        }
    }

    private fun setViews() {

    }


   override  fun onDestroyView() {
        super.onDestroyView()
    }

   override  fun onDetach() {
       super.onDetach()
       mClickListener = null
   }

    /**
     * fragment点击事件
     *
     * @param v
     */
    override fun onClick(v: View) {
        mClickListener?.onClick(v)
    }

    interface BottomSheetClickListener{
        fun onClick(v :View)
    }
}
