/*
 * Text message tagged "permissionTip", the same tag PermissionTipMsg uses, with no protocol.
 */
package com.wb.college.kitimpl.lib.model

class PermissionDenyMsg(content: String) : IDialogMsg("permissionTip", content, null)
