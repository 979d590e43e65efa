/*
 * Callback that receives the long-press menu action the user picked.
 */
package com.android.gmacs.chat.view.card;

import com.android.gmacs.chat.view.MsgLongClickAction;

interface MessagePopClickListener {
    void onItemClick(MsgLongClickAction action);
}
