/*
 * Shows a list of image URLs as tappable images in a RecyclerView and reports each tap through a
 * FaceClickListener. onCreateViewHolder makes a bare NetworkImageView for each holder, and
 * onBindViewHolder loads the URL at that position and wires the tap, passing that URL as both
 * arguments of onFaceClick.
 */
package com.android.gmacs.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.widget.NetworkImageView;

import java.util.List;

public class CustomerFaceAdapter extends RecyclerView.Adapter<CustomerFaceAdapter.CusHolder> {

    static class CusHolder extends RecyclerView.ViewHolder {


        public CusHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    FaceClickListener faceClickListener;

    interface FaceClickListener {
        void onFaceClick(String faceUrl, String faceName);
    }

    Context context;
    List<String> faceUrls;

    public CustomerFaceAdapter(Context context, List<String> faceUrls, FaceClickListener listener) {
        this.context = context;
        this.faceUrls = faceUrls;
        this.faceClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The list is stored by reference, so the caller's later changes show only after the
        // caller notifies the adapter.
        return faceUrls.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CusHolder holder, int position) {
        String url = faceUrls.get(position);
        // The cast holds because onCreateViewHolder builds every item view as a NetworkImageView.
        NetworkImageView networkImageView = (NetworkImageView) holder.itemView;
        networkImageView.setImageUrl(url);
        networkImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                faceClickListener.onFaceClick(url, url);
            }
        });
    }

    @NonNull
    @Override
    public CusHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        NetworkImageView imageView = new NetworkImageView(context);
        return new CusHolder(imageView);
    }

}
