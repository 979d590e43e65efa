/*
 * Base listener that makes neutral and content-click no-ops, so subclasses implement only confirm
 * and deny.
 */
package com.wb.college.kitimpl.kit.listeners

abstract class AdapterDialogListener : IDialogListener{
    override fun neutral() {
    }

    override fun onClickContent(content: String?) {
    }

}
