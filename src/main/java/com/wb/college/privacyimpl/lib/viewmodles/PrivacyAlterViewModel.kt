/*
 * Fetches privacy info for a package and version on a background dispatcher and publishes the
 * result through privacyLiveData. onCleared cancels the fetcher.
 */
package com.wb.college.privacyimpl.lib.viewmodles

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.wb.college.privacyimpl.lib.model.PrivacyAlterInfo
import com.wb.college.privacyimpl.lib.reposityImpl.PrivacyAlertResponsibility

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrivacyAlterViewModel : ViewModel() {

    private var requestResponsibility: PrivacyAlertResponsibility? = null
    val privacyLiveData = MutableLiveData<PrivacyAlterInfo>()
    fun getPrivacyInfo(packageName: String,version: Int) {
        // Each call replaces the fetcher, so onCleared cancels only the most recent one.
        requestResponsibility = PrivacyAlertResponsibility()
        viewModelScope.launch {
            // The lookup runs on the Default pool, and the coroutine resumes on viewModelScope's
            // main-thread dispatcher, so setting value afterwards is allowed.
            val privacyProtocolInfo = withContext(Dispatchers.Default) {
                requestResponsibility?.getPrivacyProtocolInfo(packageName,version)
            }
            // The value is null if requestResponsibility was null or the lookup returned null.
            privacyLiveData.value = privacyProtocolInfo
        }
    }

    override fun onCleared() {
        super.onCleared()
        requestResponsibility?.cancel()
    }
}
