/*
 * Contract for turning a message type string into a chat message view, or null when there is none.
 */
package com.wb.college.imimpl.kit.widget

import com.android.gmacs.chat.view.card.IMMessageView

interface IIMViewFactory {



    fun createIMViewByType(msgType: String): IMMessageView?;


}
