/*
 * Binds a list of MsgLongClickAction entries to the cells of the long-press message popup grid.
 * Each cell shows the action's text and icon, and a tap hands that action to the
 * MessagePopClickListener given at construction. The list is kept by reference, not copied, so the
 * item count follows the caller's list.
 */
package com.android.gmacs.chat.view.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.chat.view.MsgLongClickAction;

import java.util.ArrayList;

public class IMMessagePopAdapter extends RecyclerView.Adapter<TextHolder>{

    Context context;
    ArrayList<MsgLongClickAction> actions;
    MessagePopClickListener clickListener;

    public IMMessagePopAdapter(Context context, ArrayList<MsgLongClickAction> actions, MessagePopClickListener clickListener) {
        this.context = context;
        this.actions = actions;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TextHolder holder, final int i) {
        // The action is captured in a final local, so the click listener reports the action that
        // was bound to this cell.
        final MsgLongClickAction action = actions.get(i);
        holder.textView.setText(action.getAction());
        holder.imageView.setImageResource(action.getRes());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(action);
            }
        });
    }

    @NonNull
    @Override
    public TextHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating with a null parent means the item root's own layout attributes are not applied
        // by the inflater.
        View view = View.inflate(context, R.layout.gmacs_msg_pop_item, null);
        return new TextHolder(view);
    }
}
