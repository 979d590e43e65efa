package com.wb.college.imimpl.kit.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.conversation.view.ConversationRecyclerAdapter;
import com.dortefen.wchat.logic.talk.vm.ITalk;
import com.dortefen.wchat.logic.talk.vv.TalkVV;

/**
 * The talk list as a ListView adapter. Rows are made and filled as the conversation list does it
 * (ConversationRecyclerAdapter); taps go through the ListView's own item listeners.
 */
public class WChatListAdapter extends BaseAdapter {

    private final TalkVV talkVV;
    private final ConversationRecyclerAdapter rows;

    public WChatListAdapter(TalkVV talkVV) {
        this.talkVV = talkVV;
        this.rows = new ConversationRecyclerAdapter(talkVV);
    }

    /**
     * Switches between the main list and the anonymous visitors' sub-list.
     */
    public void notifyPageStatus(boolean anonymousPage) {
        talkVV.setStartAnonymousTalksPage(anonymousPage);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return talkVV.getCount();
    }

    @Override
    public ITalk getItem(int position) {
        return talkVV.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecyclerView.ViewHolder holder;
        if (convertView == null) {
            holder = rows.onCreateViewHolder(parent, 0);
            convertView = holder.itemView;
            // The row's own listeners would take the taps from the ListView.
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);
            convertView.setClickable(false);
            convertView.setLongClickable(false);
            convertView.setTag(holder);
        } else {
            holder = (RecyclerView.ViewHolder) convertView.getTag();
        }
        rows.onBindViewHolder(holder, position);
        return convertView;
    }
}
