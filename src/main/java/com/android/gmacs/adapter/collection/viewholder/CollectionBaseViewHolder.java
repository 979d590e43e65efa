/*
 * Row holder for collection lists: the constructor looks up a placeholder frame, a user-name label
 * and a time label inside the row view, and subclasses bind their own content on top. The
 * placeholder frame is public, and the two labels are filled only through the setters.
 */
package com.android.gmacs.adapter.collection.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.chat.business.MessageStrategy;

public class CollectionBaseViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout placeHolderView;
    private TextView userNameView, timeView;

    public CollectionBaseViewHolder(View itemView) {
        super(itemView);
        placeHolderView = (FrameLayout) itemView.findViewById(R.id.collection_view_place_holder);
        userNameView = (TextView) itemView.findViewById(R.id.collection_text_user_name);
        timeView = (TextView) itemView.findViewById(R.id.collection_text_time);
    }

    /**
     * Runs the raw long through MessageStrategy.messageTimeFormat instead of showing the number
     * itself.
     */
    public void setTime(long time) {
        timeView.setText(MessageStrategy.messageTimeFormat(time));
    }

    public void setUserName(String name) {
        userNameView.setText(name);
    }
}
