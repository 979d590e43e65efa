/*
 * Shows a fixed set of collection categories as text rows in a RecyclerView and reports taps by
 * adapter position; callers map that position back to a category with getClarifyOption.
 */
package com.android.gmacs.adapter.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.common.gmacs.core.Gmacs;

public class GmacsClarifyCollectionAdapter extends RecyclerView.Adapter<GmacsClarifyCollectionAdapter.TextHolder> {
    private OnItemClickListener itemClickListener;
    /**
     * Array order defines row order: position 0 is image and position 5 is video, and the row
     * count follows the array length.
     */
    private Gmacs.CollectionType[] collectionTypes = {
            Gmacs.CollectionType.COLLECTION_TYPE_IMAGE,
            Gmacs.CollectionType.COLLECTION_TYPE_FILE,
            Gmacs.CollectionType.COLLECTION_TYPE_AUDIO,
            Gmacs.CollectionType.COLLECTION_TYPE_CHAT,
            Gmacs.CollectionType.COLLECTION_TYPE_LINK,
            Gmacs.CollectionType.COLLECTION_TYPE_VIDEO,
    };

    public Gmacs.CollectionType getClarifyOption(int pos) {
        // A position outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return collectionTypes[pos];
    }

    @Override
    public int getItemCount() {
        return collectionTypes.length;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull final TextHolder holder, int position) {
        holder.clarifyClassView.setText(collectionTypes[position].getTypeDesc());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at click time rather than captured at bind, so it
                    // follows item moves; it can be RecyclerView.NO_POSITION (-1) if the holder is
                    // no longer bound.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public @NonNull
    TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gmacs_adapter_collection_clarify_item_layout, parent, false));
    }

    protected static class TextHolder extends RecyclerView.ViewHolder {
        private TextView clarifyClassView;
        private View rootView;

        public TextHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            clarifyClassView = itemView.findViewById(R.id.tv_clarify_class);
        }
    }
}
