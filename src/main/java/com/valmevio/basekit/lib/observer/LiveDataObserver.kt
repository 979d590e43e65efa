/*
 * Adapts a LiveData observer of DataWrapper to OnChangeListener, calling one listener method for
 * each status that arrives.
 */
package com.valmevio.basekit.lib.observer

import androidx.lifecycle.Observer
import com.valmevio.basekit.lib.model.COMPLETE
import com.valmevio.basekit.lib.model.DataWrapper
import com.valmevio.basekit.lib.model.ERROR
import com.valmevio.basekit.lib.model.LOADING
import com.valmevio.basekit.lib.model.SUCCESS

/**
 * 选择性观察者
 */

class LiveDataObserver<T>(//选择接口
        private val changeListener: OnChangeListener<T>) : Observer<DataWrapper<T>> {
    override fun onChanged(dataWrapper: DataWrapper<T>) {
        // Create matches none of the branches and falls to the empty else, so it produces no
        // callback.
        when (dataWrapper.status) {
            LOADING -> changeListener.loading()
            // A SUCCESS carrying null data is reported as onComplete, so onSuccess is called only
            // when data is non-null.
            SUCCESS ->
                if (dataWrapper.data == null) {
                    //如果获取到的数据是null，则直接完成
                    changeListener.onComplete()
                } else {
                    changeListener.onSuccess(dataWrapper.data!!)
                }
            ERROR -> changeListener.onError(dataWrapper.error)
            COMPLETE -> changeListener.onComplete()
            else -> {}
        }
    }

}
