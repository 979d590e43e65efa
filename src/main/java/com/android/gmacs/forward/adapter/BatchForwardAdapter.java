/*
 * Shows the messages of a batch-forwarded record in a RecyclerView, one row per
 * BatchForwardMsgItem. Each position reports itself as its own view type. That lets
 * onCreateViewHolder read the item at that index and ask ForwardMsgViewFactory for a matching
 * ForwardMessageView, whose inflated layout becomes the row. Binding hands the shared query
 * parameters and JSON message list to that view before its item data, and blanks the avatar on a
 * message from the same sender as the one before it. setQueryParam and setJsonMsgs should run
 * before rows bind, because binding reads these fields as they stand.
 */
package com.android.gmacs.forward.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.bean.BatchForwardQueryParams;
import com.android.gmacs.forward.view.ForwardMessageView;
import com.android.gmacs.forward.view.ForwardMsgViewFactory;
import com.common.gmacs.parse.message.BatchForwardMsgItem;
import com.common.gmacs.parse.message.Message;

import java.util.List;

public class BatchForwardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Items are used in place, and binding may overwrite an item's avatar; a null list shows zero
     * rows.
     */
    private List<BatchForwardMsgItem> msgItems;
    private List<String> jsonMsgs;
    /**
     * Built by setQueryParam and passed to every row at bind time; null until setQueryParam runs.
     */
    private BatchForwardQueryParams queryParams;
    private int clientIndex;

    public BatchForwardAdapter(Context context, List<BatchForwardMsgItem> items,
                               int clientIndex) {
        this.inflater = LayoutInflater.from(context);
        this.msgItems = items;
        this.clientIndex = clientIndex;
    }

    @Override
    public int getItemCount() {
        if (msgItems == null) {
            return 0;
        }
        return msgItems.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        BatchForwardMsgItem currentItem = msgItems.get(position);
        final int prevPosition = position - 1;
        if (prevPosition >= 0) {
            BatchForwardMsgItem prevItem = msgItems.get(prevPosition);
            Message.MessageUserInfo currentInfo = currentItem.message.mSenderInfo;
            Message.MessageUserInfo prevInfo = prevItem.message.mSenderInfo;
            // Same sender means equal user source and equal user id on both sender infos. For
            // example, if rows 0 and 1 both come from source 2 with id "u1", row 1's avatar
            // becomes empty. The blank is written into the item itself, so it stays on later
            // binds.
            if (currentInfo != null && prevInfo != null
                    && currentInfo.mUserSource == prevInfo.mUserSource
                    && currentInfo.mUserId.equals(prevInfo.mUserId)) {
                // if this message and last message is same sender,
                // we don't need to display the avatar on the current message.
                currentItem.avatar = "";
            }
        }

        ViewHolder holder = ((ViewHolder) viewHolder);
        holder.setData(currentItem, queryParams, jsonMsgs);
    }

    public void setJsonMsgs(List<String> jsonMsgs) {
        this.jsonMsgs = jsonMsgs;
    }

    public void setQueryParam(long msgId, String senderId, int senderSource,
                              String receiverId, int receiverSource) {
        queryParams = new BatchForwardQueryParams();
        queryParams.setMsgId(msgId);
        queryParams.setSenderId(senderId);
        queryParams.setSenderSource(senderSource);
        queryParams.setReceiverId(receiverId);
        queryParams.setReceiverSource(receiverSource);
    }

    @NonNull
    @Override
    public BatchForwardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType equals the position (see getItemViewType), so this reads the row's own item;
        // the factory returns null when the show type is empty.
        ForwardMessageView messageView = ForwardMsgViewFactory.createItemView(msgItems.get(viewType), clientIndex);
        if (messageView == null) {
            // A bare View stands in for the row, and setData then skips binding because
            // messageView is null.
            return new BatchForwardAdapter.ViewHolder(new View(parent.getContext()), null);
        }
        return new BatchForwardAdapter.ViewHolder(messageView.createIMView(parent, inflater), messageView);
    }

    @Override
    public int getItemViewType(int position) {
        // With one type per position, RecyclerView never hands a holder built for one message
        // class to a row of another class, at the cost of no recycling between rows.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ForwardMessageView messageView;

        public ViewHolder(View itemView, ForwardMessageView view) {
            super(itemView);
            this.messageView = view;
        }

        public void setData(BatchForwardMsgItem item, BatchForwardQueryParams queryParams, List<String> jsonMsgs) {
            if (messageView == null) {
                return;
            }
            // The query params and JSON list go in before setDataForView, because
            // ForwardUniversalMessageView reads them while it builds a batch-forward card inside
            // setDataForView.
            messageView.setQueryParam(queryParams);
            messageView.setJsonMsgs(jsonMsgs);
            messageView.setDataForView(item);
        }
    }
}
