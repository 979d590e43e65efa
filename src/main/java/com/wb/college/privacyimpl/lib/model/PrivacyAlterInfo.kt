package com.wb.college.privacyimpl.lib.model

/**
 * agreementVersion is compared with the stored privacyVersion to decide on the dialog.
 */
data class PrivacyAlterInfo(
    val agreementVersion: Int,
    val agreementContent: String
)
