/*
 * Backs a four-column grid where tapping a cell's checkbox adds its path to, or removes it from,
 * the shared selectedPaths list; selected cells are numbered by their order in that list. In the
 * checkbox handler, paths with a leading "#" get video checks on duration and pixel size, and a
 * single shared dialog explains any rejection. Selection stops at maxCount with a toast. After
 * each accepted toggle, the click listener receives the new selection count.
 */
package com.android.gmacs.photo;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.gmacs.R;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;

public class GmacsAlbumAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MediaDataModel> mediaList;
    private OnItemClickListener itemClickListener;
    /**
     * Shared with the caller, not copied. Order matters, because each selected item's badge is its
     * index plus one.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Square cell edge in pixels: screen width minus five 4dp gaps, split over four columns. If
     * dipToPixel(4.0f) returns 12, a 1080 px screen gives (1080 - 60) / 4 = 255.
     */
    private final int itemSize;
    private int maxCount;
    /**
     * Built on the first rejected video and reused for later rejections of either kind.
     */
    private GmacsDialog.Builder dialog;

    private static class ViewHolder {
        NetworkImageView image;
        TextView checkbox;
        ImageView videoIcon;
        TextView duration;
    }

    GmacsAlbumAdapter(Context context, ArrayList<MediaDataModel> mediaList, ArrayList<String> selectedPaths, int maxSelectCount) {
        this.context = context;
        this.mediaList = mediaList;
        this.selectedPaths = selectedPaths;
        this.maxCount = maxSelectCount;
        itemSize = (UIKitEnvi.screenWidth - GmacsUtils.dipToPixel(4.0f) * 5) / 4;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (position > mediaList.size() || position < 0) {
            return null;
        }
        ViewHolder viewHolder;
        // Recycled cells reuse the holder stored as the view's tag. New cells are inflated and
        // forced to the fixed square size.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.gmacs_item_album_choose, parent, false);
            convertView.getLayoutParams().width = itemSize;
            convertView.getLayoutParams().height = itemSize;
            initHolder(viewHolder, convertView);
            convertView.setTag(viewHolder);
        }
        final MediaDataModel mediaDataModel = mediaList.get(position);
        boolean isVideo = mediaDataModel.isVideo();
        viewHolder.image.setDefaultImageResId(R.color.gray_ebebeb).setErrorImageResId(R.color.gray_ebebeb);
        if (isVideo) {
            String durationText = StringUtil.secondsToClockTime(mediaDataModel.getVDuration());
            viewHolder.videoIcon.setVisibility(View.VISIBLE);
            viewHolder.duration.setText(durationText);
            // Video items drop the first character of their path before loading; photo paths load
            // unchanged.
            viewHolder.image.setImageUrl(mediaDataModel.getPath().substring(1));
        } else {
            viewHolder.videoIcon.setVisibility(View.GONE);
            viewHolder.duration.setText(null);
            viewHolder.image.setImageUrl(mediaDataModel.getPath());
        }

        // The checkbox listener reads the position from this tag, because the holder and its
        // listener are reused across positions.
        viewHolder.checkbox.setTag(position);

        if (selectedPaths.contains(mediaDataModel.getPath())) {
            viewHolder.checkbox.setBackgroundResource(R.drawable.gmacs_bg_bubble_blue);
            // The badge is the 1-based order of selection; for example, the third selected path
            // shows "3".
            viewHolder.checkbox.setText(selectedPaths.indexOf(mediaDataModel.getPath()) + 1 + "");
        } else {
            viewHolder.checkbox.setText("");
            viewHolder.checkbox.setBackgroundResource(R.drawable.gmacs_btn_checkbox_unchecked);
        }
        return convertView;
    }

    private void initHolder(ViewHolder viewHolder, View content) {
        viewHolder.image = (NetworkImageView) content.findViewById(R.id.image_view);
        viewHolder.checkbox = (TextView) content.findViewById(R.id.checkbox);
        viewHolder.videoIcon = (ImageView) content.findViewById(R.id.video_icon);
        viewHolder.duration = (TextView) content.findViewById(R.id.duration);

        viewHolder.image.setViewWidth(itemSize).setViewHeight(itemSize);

        viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The position comes from the tag set in getView, not from the moment the
                    // listener was created.
                    int position = (int) v.getTag();
                    String path = mediaList.get(position).getPath();
                    if (selectedPaths.contains(path)) {
                        selectedPaths.remove(path);
                        viewHolder.checkbox.setBackgroundResource(R.drawable.gmacs_btn_checkbox_unchecked);
                        viewHolder.checkbox.setText("");
                        // A full refresh renumbers the badges of items selected after the removed
                        // one.
                        notifyDataSetChanged();
                    } else {
                        if (path.startsWith("#")) {
                            // Reads the text after the last "&duration&" marker, and a value over
                            // 300 blocks selection. If the marker is absent, lastIndexOf gives -1,
                            // so the substring starts at index 9.
                            String durationText = path.substring(path.lastIndexOf("&duration&") + 10);
                            int duration = StringUtil.parseInt(durationText);
                            if (duration > 300) {
                                if (dialog == null) {
                                    View content = LayoutInflater.from(context).inflate(R.layout.gmacs_dialog_album_video, null);
                                    ((TextView) content.findViewById(R.id.message)).setText(R.string.send_video_not_allowed_because_of_exceeding_time_limit);
                                    content.findViewById(R.id.neu_btn).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });
                                    dialog = new GmacsDialog.Builder(context, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(content).setCancelable(false);
                                    dialog.create().setLayout(Math.round(UIKitEnvi.screenWidth * 0.72f), ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                                // The dialog may have been built with the other limit's message,
                                // so the text is set again before each show.
                                if (!dialog.isShowing()) {
                                    ((TextView) dialog.getContentView().findViewById(R.id.message)).setText(R.string.send_video_not_allowed_because_of_exceeding_time_limit);
                                    dialog.show();
                                }
                                return;
                            }

                            MediaMetadataRetriever retr = new MediaMetadataRetriever();
                            String wStr;
                            String hStr;
                            try {
                                int suffixStart = path.lastIndexOf("&duration&");
                                // Opens the file path without the leading "#", and without the
                                // duration suffix when one is present.
                                retr.setDataSource(path.substring(1, suffixStart >= 0 ? suffixStart : path.length()));
                                wStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                hStr = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            } finally {
                                retr.release();
                            }
                            // A missing width or height counts as 2000, which alone reaches the
                            // limit. For example, 1920x1080 gives 1920 and passes, while 2160x3840
                            // gives 3840 and is rejected.
                            int width = wStr != null ? StringUtil.parseInt(wStr) : 2000;
                            int height = hStr != null ? StringUtil.parseInt(hStr) : 2000;
                            int resolution = Math.max(width, height);
                            if (resolution >= 2000) {
                                if (dialog == null) {
                                    View content = LayoutInflater.from(context).inflate(R.layout.gmacs_dialog_album_video, null);
                                    ((TextView) content.findViewById(R.id.message)).setText(R.string.send_video_not_allowed_because_of_exceeding_resolution_limit);
                                    content.findViewById(R.id.neu_btn).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });
                                    dialog = new GmacsDialog.Builder(context, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(content).setCancelable(false);
                                    dialog.create().setLayout(Math.round(UIKitEnvi.screenWidth * 0.72f), ViewGroup.LayoutParams.WRAP_CONTENT);
                                }
                                if (!dialog.isShowing()) {
                                    ((TextView) dialog.getContentView().findViewById(R.id.message)).setText(R.string.send_video_not_allowed_because_of_exceeding_resolution_limit);
                                    dialog.show();
                                }
                                return;
                            }
                        }
                        // The cap is checked after the video checks, so an over-limit video shows
                        // its dialog even when the selection is full. A GIF that will be
                        // compressed is still selected, after a toast.
                        if (selectedPaths.size() >= maxCount) {
                            // 发图数量已达上限
                            ToastUtil.showToast(String.format(context.getString(R.string.reach_send_max), maxCount));
                            return;
                        } else if (GmacsUiUtil.willGifCompress(path)) {
                            ToastUtil.showToast(context.getString(R.string.gif_will_compress));
                        }

                        selectedPaths.add(path);
                        viewHolder.checkbox.setBackgroundResource(R.drawable.gmacs_bg_bubble_blue);
                        // The new path is last in the list, so its badge equals the list size and
                        // no full refresh is needed.
                        viewHolder.checkbox.setText(selectedPaths.size() + "");
                    }

                    // Reached after a removal or an accepted add; rejected adds return early and
                    // never get here.
                    if (mediaList != null && itemClickListener != null) {
                        if (position < mediaList.size()) {
                            itemClickListener.onItemClick(selectedPaths.size());
                        }
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            // Rethrows checked exceptions (e.g. from release()) without declaring them
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
                // The unchecked cast to T lets the original throwable escape unchanged. The
                // RuntimeException return type only lets the caller write "throw".
                throw (T) throwable;
            }
        });
    }

    public interface OnItemClickListener {
        /**
         * Receives the selection count after the change, not the item position.
         */
        void onItemClick(int count);
    }
}
