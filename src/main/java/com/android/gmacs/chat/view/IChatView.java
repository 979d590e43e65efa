/*
 * Chat list view contract that adds getting the selected messages and refreshing one row to IView
 * and IPaging.
 */
package com.android.gmacs.chat.view;

import android.view.View;

import com.android.gmacs.bean.BatchForwardMsgModel;
import com.dortefen.wchat.logic.IView;

import java.util.List;

public interface IChatView extends IView, IPaging{

    List<BatchForwardMsgModel> getSelectedMsgsProvider();

    void refresh(int position, View view);

}
