/*
 * Privacy dialog message tagged "privacy" that carries privacy content and no protocol.
 */
package com.wb.college.kitimpl.lib.model

class IPrivacyDialogMsg(content: PrivacyContentBean) : IDialogMsg("privacy", content, null)
