/*
 * Permission tip message with string content, tagged "permissionTip" and without protocol.
 */
package com.wb.college.kitimpl.lib.model

class PermissionTipMsg(content: String) : IDialogMsg("permissionTip", content, null)
