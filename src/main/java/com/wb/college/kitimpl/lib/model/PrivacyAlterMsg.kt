/*
 * Privacy message tagged "privacyAlter" that carries privacy content without a protocol.
 */
package com.wb.college.kitimpl.lib.model

class PrivacyAlterMsg(content: PrivacyContentBean) : IDialogMsg("privacyAlter", content, null)
