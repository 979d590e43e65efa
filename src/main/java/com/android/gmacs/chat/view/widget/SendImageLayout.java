/*
 * Shows a horizontal strip of recent media from the device's first media directory and lets the
 * user pick items to send, or open the album or camera when no media is found.
 * updateMediaDirectories scans on an IO thread and then calls notifyData on the UI thread. show
 * also calls notifyData. Tapping an item toggles its path in selectedPaths, which the adapter
 * reads to draw numbered badges and which the send handler hands on through SendImageCallback.
 * Views and the adapter are created only in onFinishInflate, so show and updateMediaDirectories
 * need that to have run first.
 */
package com.android.gmacs.chat.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.gmacs.R;
import com.android.gmacs.photo.GmacsMediaProvider;
import com.android.gmacs.photo.MediaDataModel;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.NetworkImageView;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

class SendImageLayout extends LinearLayout implements View.OnClickListener {
    private RecyclerView imageRecyclerView;
    private Button sendButton;
    private TextView openAlbumText;
    private ImageView openCameraIcon;
    private CheckBox perfectCheckBox;
    private SendImageCallback callback;
    /**
     * Paths in the order they were picked. A path's index plus one is the badge number shown on
     * its thumbnail. The click handler caps the list at 10, and every notifyData call clears it.
     */
    private List<String> selectedPaths = new ArrayList<>();
    private SendImageAdapter adapter;
    private RelativeLayout buttonLayout;
    private LinearLayout openLayout;
    private TextView loadingText;

    /**
     * Stays null until the first scan finishes. While it is null, notifyData shows the loading
     * text instead of items.
     */
    private ArrayList<GmacsMediaProvider.MediaDirectory> mediaDirectories;

    public SendImageLayout(Context context) {
        super(context);
    }

    /**
     * Only changes visibility. The selection and the list stay as they are.
     */
    public void hidden() {
        if (this.getVisibility() != GONE) {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Send does nothing unless a callback is set and at least one path is selected.
        if (v.getId() == R.id.btn_send_more_send_img) {
            if (this.callback != null) {
                if (!selectedPaths.isEmpty()) {
                    // The send result arrives through this listener, not on return. sendImage
                    // receives the checkbox state as read when send was tapped.
                    final boolean perfect = perfectCheckBox.isChecked();
                    GmacsMediaProvider.retouchUrls(selectedPaths, new GmacsMediaProvider.OnDoneRetouchListener() {
                        @Override
                        public void done(ArrayList<String> orgPaths) {
                            callback.sendImage(perfect, orgPaths);
                        }
                    });
                    // Called right after the hand-off. It clears the selection, and when media
                    // exists it also resets the button and unchecks the checkbox.
                    adapter.notifyData();
                }
            }
        } else if (v.getId() == R.id.tv_send_more_open_album) {
            if (this.callback != null) {
                this.callback.openAlbum();
            }
        } else if (v.getId() == R.id.iv_send_more_open_camera) {
            if (this.callback != null) {
                this.callback.openCamera();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.imageRecyclerView = (RecyclerView) this.findViewById(R.id.rv_send_more_img);
        this.sendButton = (Button) this.findViewById(R.id.btn_send_more_send_img);
        this.openAlbumText = (TextView) this.findViewById(R.id.tv_send_more_open_album);
        this.perfectCheckBox = (CheckBox) this.findViewById(R.id.cb_send_more_img_perfect);
        this.buttonLayout = (RelativeLayout) this.findViewById(R.id.rl_send_more_btn_layout);
        this.openLayout = (LinearLayout) this.findViewById(R.id.ll_send_more_open_layout);
        this.openCameraIcon = (ImageView) this.findViewById(R.id.iv_send_more_open_camera);
        this.loadingText = (TextView) this.findViewById(R.id.loading);

        // Only these three views get this class as listener, matching the three ids that onClick
        // checks.
        this.sendButton.setOnClickListener(this);
        this.openAlbumText.setOnClickListener(this);
        this.openCameraIcon.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.imageRecyclerView.setLayoutManager(manager);
        this.adapter = new SendImageAdapter(getContext());
        this.imageRecyclerView.setAdapter(adapter);
        this.adapter.notifyDataSetChanged();
        // Must follow adapter creation, because the listener is stored on the adapter.
        this.bindItemClickListener();
    }

    public void setSendImageCallback(SendImageCallback callback) {
        this.callback = callback;
    }

    /**
     * Holds its own list, which notifyData fills with up to 20 models taken from the shared
     * mediaDirectories.
     */
    class SendImageAdapter extends RecyclerView.Adapter {
        private List<MediaDataModel> mediaModels = new ArrayList<>();
        private OnSendImageItemListener itemClickListener;

        SendImageAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return mediaModels.size();
        }

        public void notifyData() {
            selectedPaths.clear();

            // When no scan has completed, this returns before mediaModels or the button are
            // touched. The selection has still been cleared.
            if (mediaDirectories == null) {
                loadingText.setVisibility(VISIBLE);
                return;
            }

            loadingText.setVisibility(GONE);

            // Show at most the first 20 items of the first media directory
            mediaModels.clear();
            // For example, a first directory with 35 items yields its first 20, and one with 7
            // yields all 7. No directories, or an empty first one, leaves the list empty.
            if (mediaDirectories.size() > 0 && mediaDirectories.get(0).getMediaList().size() > 0) {
                List<MediaDataModel> temp = mediaDirectories.get(0).getMediaList();
                if (temp.size() > 20) {
                    for (int i = 0; i < 20; i++) {
                        this.mediaModels.add(temp.get(i));
                    }
                } else {
                    this.mediaModels.addAll(temp);
                }
            }

            // With items, the strip and buttons are shown, and the send button returns to its
            // deactivated look with no count. With none, only the open-album/camera layout is
            // shown.
            if (!mediaModels.isEmpty()) {
                sendButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_deactivated);
                sendButton.setTextColor(Color.parseColor("#40000000"));
                sendButton.setText("发送");
                perfectCheckBox.setChecked(false);
                imageRecyclerView.setVisibility(VISIBLE);
                buttonLayout.setVisibility(VISIBLE);
                openLayout.setVisibility(GONE);
            } else {
                imageRecyclerView.setVisibility(GONE);
                buttonLayout.setVisibility(GONE);
                openLayout.setVisibility(VISIBLE);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewHolder = (ViewHolder) holder;

            MediaDataModel model = mediaModels.get(position);
            boolean isVideo = model.isVideo();

            // Placeholder and error images are set on every bind because holders are reused.
            viewHolder.image.setDefaultImageResId(R.color.gray_ebebeb).setErrorImageResId(R.color.gray_ebebeb);

            // Videos show the duration text and load the path minus its first character. Images
            // hide the video icon and load the full path.
            if (isVideo) {
                String duration = StringUtil.secondsToClockTime(model.getVDuration());
                viewHolder.videoIcon.setVisibility(VISIBLE);
                viewHolder.durationText.setText(duration);
                viewHolder.image.setImageUrl(model.getPath().substring(1));
            } else {
                viewHolder.videoIcon.setVisibility(GONE);
                // Clears text that a reused holder may still carry from a video.
                viewHolder.durationText.setText(null);
                viewHolder.image.setImageUrl(model.getPath());
            }

            // For example, with selectedPaths [a, b, c], the thumbnail for b shows the badge "2".
            if (selectedPaths.contains(mediaModels.get(position).getPath())) {
                viewHolder.backgroundLayout.setVisibility(VISIBLE);
                viewHolder.numberText.setText(selectedPaths.indexOf(mediaModels.get(position).getPath()) + 1 + "");
            } else {
                viewHolder.backgroundLayout.setVisibility(GONE);
            }

            // Forwards this item's path to the listener set by bindItemClickListener.
            viewHolder.image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(mediaModels.get(position).getPath());
                }
            });

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gmacs_send_img_item_layout, parent, false);
            ViewHolder holder = new ViewHolder(view);
            holder.image = (NetworkImageView) view.findViewById(R.id.iv_gamcs_send_img_item);
            holder.backgroundLayout = (RelativeLayout) view.findViewById(R.id.rl_gmacs_send_img_bg);
            holder.numberText = (TextView) view.findViewById(R.id.tv_gmacs_send_img_num);
            holder.videoIcon = (ImageView) view.findViewById(R.id.tv_gmacs_send_img_video_icon);
            holder.durationText = (TextView) view.findViewById(R.id.tv_gmacs_send_img_duration);
            return holder;
        }

        public void setOnItemClickListener(OnSendImageItemListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public NetworkImageView image;
            public RelativeLayout backgroundLayout;
            public TextView numberText;
            private ImageView videoIcon;
            public TextView durationText;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Implemented by the host. openAlbum and openCamera are called directly from clicks. sendImage
     * is called later from the retouch listener.
     */
    interface SendImageCallback {
        void openAlbum();

        void sendImage(boolean perfect, List<String> orgPaths);

        void openCamera();
    }

    /**
     * Always refreshes, even when already visible, so each show starts with an empty selection.
     */
    public void show() {
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }

        this.adapter.notifyData();
    }

    /**
     * Each call rescans through the application context's content resolver. The field is replaced
     * on the IO thread, and the adapter refresh is posted back to the UI thread, where views may
     * be touched.
     */
    public void updateMediaDirectories() {
        ExecutorUtil.getIOExecutor().execute(new Runnable() {
            @Override
            public void run() {

                mediaDirectories = GmacsMediaProvider.scanLocalMedia(UIKitEnvi.appContext.getContentResolver());

                ExecutorUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        adapter.notifyData();
                    }
                });
            }
        });
    }

    interface OnSendImageItemListener {
        void onItemClick(String path);
    }

    public SendImageLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Toggles a path's selection, then redraws the strip and updates the send button.
     */
    private void bindItemClickListener() {
        this.adapter.setOnItemClickListener(new OnSendImageItemListener() {
            @Override
            public void onItemClick(String path) {
                if (selectedPaths.contains(path)) {
                    // Removing a path shifts later picks down by one. For example, removing a from
                    // [a, b, c] renumbers b to 1 and c to 2.
                    selectedPaths.remove(path);
                } else {
                    // With 10 already picked, an eleventh tap shows a toast and leaves the list
                    // unchanged.
                    if (selectedPaths.size() >= 10) {
                        ToastUtil.showToast("单次最多选择10张图片");
                    } else {
                        selectedPaths.add(path);
                    }
                }
                // The whole list is redrawn so every badge number follows the new order.
                adapter.notifyDataSetChanged();


                // Any selection activates the button and puts the count in its label. An empty
                // selection restores the deactivated look used by notifyData.
                if (selectedPaths.size() > 0) {
                    sendButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
                    sendButton.setTextColor(Color.parseColor("#FFFFFF"));
                    sendButton.setText("发送（" + selectedPaths.size() + "）");
                } else {
                    sendButton.setBackgroundResource(R.drawable.wchat_bg_rounded_button_deactivated);
                    sendButton.setTextColor(Color.parseColor("#40000000"));
                    sendButton.setText("发送");
                }
            }
        });
    }

    public SendImageLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
