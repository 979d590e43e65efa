/*
 * Shows album directories in a RecyclerView, one row each with a cover, a name, the item count in
 * parentheses and a check mark on the single selected row. The list given to the constructor is
 * held directly, so changes to it appear once rows rebind. Row clicks are reported by position to
 * an optional listener, and the caller moves the check mark with setSelectedPos.
 */
package com.android.gmacs.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.widget.NetworkImageView;

import java.util.ArrayList;

class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.Holder>{

    private Context context;
    private ArrayList<GmacsMediaProvider.MediaDirectory> albums;
    private OnItemClickListener onItemClickListener;
    /**
     * Starts at 0, so the first album is marked until setSelectedPos is called. The setter does
     * not refresh rows itself, so the mark moves only when rows are rebound.
     */
    private int selectedPosition = 0;

    AlbumListAdapter(Context context, ArrayList<GmacsMediaProvider.MediaDirectory> albums) {
        this.context = context;
        this.albums = albums;
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public void setOnItemClickListener (OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSelectedPos(int selectedPos) {
        this.selectedPosition = selectedPos;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        if (position > albums.size() || position < 0) return;
        // A leading "#" is stripped before loading, so "#/a/b.mp4" loads "/a/b.mp4".
        if (albums.get(position).coverPath.startsWith("#")) {
            holder.preview.setImageUrl(albums.get(position).coverPath.substring(1));
        } else {
            holder.preview.setImageUrl(albums.get(position).coverPath);
        }
        holder.name.setText(albums.get(position).directoryName);
        // Shows the number of media items; for example, 12 items gives "(12)".
        holder.counter.setText("(" + albums.get(position).mediaList.size() + ")");
        // The listener reports the position captured at bind time, and a new listener is set on
        // every bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(position);
                }
            }
        });
        /**
         * 滚动时保持选中正确
         */
        if (position == selectedPosition) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.gmacs_activity_album_directory_item, null);
        return new Holder(view);
    }

    public static class Holder extends RecyclerView.ViewHolder {

        NetworkImageView preview;
        TextView name;
        TextView counter;
        ImageView check;

        public Holder(@NonNull View itemView) {
            super(itemView);
            preview = (NetworkImageView) itemView.findViewById(R.id.album_preview);
            name = (TextView) itemView.findViewById(R.id.album_name);
            counter = (TextView) itemView.findViewById(R.id.album_counter);
            check = (ImageView) itemView.findViewById(R.id.album_list_check);
        }
    }
}
