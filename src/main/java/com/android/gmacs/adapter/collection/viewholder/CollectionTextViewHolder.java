/*
 * Text variant of the collection row: the base constructor binds the shared name, time and
 * placeholder views, then this one also binds the text content view.
 */
package com.android.gmacs.adapter.collection.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.gmacs.R;

public class CollectionTextViewHolder extends CollectionBaseViewHolder {

    public TextView contentView;

    public CollectionTextViewHolder(@NonNull View view) {
        super(view);

        contentView = (TextView) view.findViewById(R.id.collection_text_content);
    }
}
