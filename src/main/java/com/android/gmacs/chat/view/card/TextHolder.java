/*
 * RecyclerView holder that finds the item's text and image views once, so binding code can reuse
 * them each time the row is bound.
 */
package com.android.gmacs.chat.view.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;

class TextHolder extends RecyclerView.ViewHolder {

    TextView textView;
    ImageView imageView;

    public TextHolder(@NonNull View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.item_tv);
        imageView = itemView.findViewById(R.id.item_img);

    }
}
