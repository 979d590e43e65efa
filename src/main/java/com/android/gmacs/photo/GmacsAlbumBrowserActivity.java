/*
 * Shows a full-screen pager of album images and videos where the user picks media to send and
 * chooses whether to send originals (the "raw" toggle). initView binds the title bar, pager and
 * bottom controls; initData then reads the intent extras and fills the pager, and it uses
 * rawButton, selectButton and viewPager, so initView must have run first. The pager adapter, the
 * page listener and the click listeners all share mediaList, currentIndex and selectedMedia. Every
 * exit goes through finish, which hands the selection, the raw flag and a "func" string back to
 * the caller. Video entries are paths prefixed with "#", and canSendMedia gates them before they
 * can be selected.
 */
package com.android.gmacs.photo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.album.view.AnimatedImageView;
import com.android.gmacs.album.view.WChatVideoView;
import com.android.gmacs.photo.photoview.PhotoView;
import com.android.gmacs.photo.photoview.PhotoViewAttacher;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.GmacsUtils;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.ProgressView;
import com.common.gmacs.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class GmacsAlbumBrowserActivity extends BaseActivity {

    /**
     * Paths the user has picked, in the order they were picked. It starts from the caller's
     * selection and is returned in the result. Selection and deselection always follow
     * selectButton's tag, so a path is not added twice through the select button.
     */
    private ArrayList<String> selectedMedia = new ArrayList<>();

    /**
     * Index into mediaList of the page on screen. The send button, the select listener and onPause
     * read it; onPageSelected updates it.
     */
    private int currentIndex;
    /**
     * Every path the pager shows, one page per entry. Entries starting with "#" are videos and the
     * rest are images.
     */
    private ArrayList<String> mediaList = new ArrayList<>();
    private AlbumPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Size hint passed to PhotoView.setImageUrl for image pages; it is 0 when the intent gives
     * none.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;

    private RelativeLayout bottomLayout;
    private ImageView rawButton;
    private ImageView selectButton;
    private TextView selectText;
    /**
     * True while the title bar and bottom layout are hidden; photo, thumbnail and video taps flip
     * it through setBottomBarHidden.
     */
    private boolean bottomBarHidden;
    /**
     * Returned as the "func" extra. It stays "update" on a plain back and becomes "ok" only when
     * the send button is pressed.
     */
    private String resultFunc = "update";
    /**
     * Stays true until send is pressed. In camera or latest-photo preview it makes myOnBack report
     * RESULT_CANCELED instead of data.
     */
    private boolean cancelled = true;
    private boolean fromCamera;
    private boolean fromLatestPhoto;
    /**
     * Built lazily on the first rejected video and reused for both the duration and resolution
     * messages. The message text is reset before each show.
     */
    private GmacsDialog.Builder dialog;
    private int maxSelectCount;

    @Override
    public void finish() {
        myOnBack(resultFunc);
        super.finish();
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();

        maxSelectCount = intent.getIntExtra("mediaMaxCount", 10);
        thumbnailWidth = intent.getIntExtra("thumbnailWidth", 0);
        thumbnailHeight = intent.getIntExtra("thumbnailHeight", 0);
        boolean isPreview = intent.getBooleanExtra("isPreview", false);

        // The wrapper's mediaUrls is the starting selection. If that list is null, the browser
        // closes at once.
        MediaUrlArrayListWrapper selectedMediaData = intent.getParcelableExtra("selected_media_data");
        ArrayList<String> mediaList = selectedMediaData.mediaUrls;

        if(mediaList == null) {
            finish();
            return;
        }
        selectedMedia.addAll(mediaList);
        // Restores the raw toggle from the caller. The Boolean tag is the state that
        // rawClickListener flips and myOnBack reports.
        if (intent.getBooleanExtra("raw", false)) {
            rawButton.setTag(true);
            rawButton.setImageResource(R.drawable.wchat_btn_radio_selected);
        } else {
            rawButton.setTag(false);
            rawButton.setImageResource(R.drawable.wchat_btn_radio_unselected_white);
        }

        titleBar.backButton.setImageResource(R.drawable.wchat_ic_back_white);
        // In preview mode the pages are exactly the selected media and currentIndex stays at its
        // default 0. Camera and latest-photo previews hide the select controls and the title,
        // leaving only send.
        if(isPreview) {
            this.mediaList.addAll(selectedMedia);
            fromCamera = intent.getBooleanExtra("fromCamera", false);
            fromLatestPhoto = intent.getBooleanExtra("fromLatestPhoto", false);
            if(fromCamera || fromLatestPhoto){
                selectButton.setVisibility(View.GONE);
                selectText.setVisibility(View.GONE);
                titleBar.titleText.setVisibility(View.GONE);
            }
        } else {
            // In browse mode the pages are every item of the provider's current directory, opening
            // at "media_position". With no current directory the activity finishes.
            GmacsMediaProvider.MediaDirectory currentDirentory = GmacsMediaProvider.getCurrentDirentory();
            if(currentDirentory == null) {
                finish();
                return;
            }
            for (MediaDataModel model : currentDirentory.mediaList) {
                this.mediaList.add(model.path);
            }
            currentIndex = intent.getIntExtra("media_position", 0);
        }
        viewPager.setAdapter(pagerAdapter = new AlbumPagerAdapter(this.mediaList));

        // A nonzero position moves the pager, and onPageSelected then syncs the select button and
        // the send text. Position 0 is not a page change, so that syncing is done here directly.
        if (currentIndex != 0) {
            viewPager.setCurrentItem(currentIndex);
        } else {
            if(fromCamera) {
                // A camera preview keeps the plain send label with no count.
                titleBar.rightTextView.setText(getText(R.string.send));
            } else {
                if (selectedMedia.contains(this.mediaList.get(0))) {
                    selectButton.setTag(true);
                    selectButton.setImageResource(R.drawable.wchat_btn_radio_selected);
                } else {
                    selectButton.setTag(false);
                    selectButton.setImageResource(R.drawable.wchat_btn_radio_unselected_white);
                }
                updateSendButtonText();
            }
        }
    }

    @Override
    protected void initView() {
        // Sets up a dark title bar whose right text view becomes the send button.
        configureTitleBar(false);
        initImmersiveTitleBar();

        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.setBackgroundColor(Color.parseColor("#ff363433"));

        titleBar.rightTextView.setVisibility(View.VISIBLE);
        titleBar.rightTextView.setText(R.string.send);
        titleBar.rightTextView.setTextColor(Color.WHITE);
        titleBar.rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        titleBar.rightTextView.setWidth(GmacsUtils.dipToPixel(64));
        titleBar.rightTextView.setHeight(GmacsUtils.dipToPixel(30));
        titleBar.rightTextView.setPadding(0, 0, 0, 0);
        titleBar.rightTextView.setBackgroundResource(R.drawable.wchat_bg_rounded_button_activated);
        titleBar.rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, pressing send sends the page on screen alone, provided
                // canSendMedia accepts it. Setting resultFunc and cancelled before finish makes
                // myOnBack return RESULT_OK with "ok".
                if (selectedMedia.size() == 0) {
                    String media = GmacsAlbumBrowserActivity.this.mediaList.get(currentIndex);
                    if(!canSendMedia(media, GmacsAlbumBrowserActivity.this)){
                        return;
                    }
                    selectedMedia.add(GmacsAlbumBrowserActivity.this.mediaList.get(currentIndex));
                    if (GmacsUiUtil.willGifCompress(media)) {
                        ToastUtil.showToast(getText(R.string.gif_will_compress));
                    }
                }
                resultFunc = "ok";
                cancelled = false;
                finish();
            }
        });

        viewPager = (AlbumViewPager) findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stops playback on the page being left. It looks that page up with the old
                // currentIndex, so it must run before currentIndex is overwritten.
                View itemView = pagerAdapter.getItemView(currentIndex);
                if(itemView != null) {
                    WChatVideoView videoView = itemView.findViewById(com.android.gmacs.R.id.video_view);
                    if(videoView != null) {
                        videoView.stopPlaying();
                    }
                }
                currentIndex = position;
                // Makes the select button show whether the newly shown item is already in
                // selectedMedia.
                if (selectedMedia.contains(mediaList.get(position))) {
                    selectButton.setTag(true);
                    selectButton.setImageResource(R.drawable.wchat_btn_radio_selected);
                } else {
                    selectButton.setTag(false);
                    selectButton.setImageResource(R.drawable.wchat_btn_radio_unselected_white);
                }
                updateSendButtonText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        bottomLayout = findViewById(com.android.gmacs.R.id.bottom_layout);
        rawButton = bottomLayout.findViewById(com.android.gmacs.R.id.raw);
        // Both tags start as Boolean false, so the (Boolean) casts in the listeners and in
        // myOnBack never see null. The icon and its text label share each listener.
        rawButton.setTag(false);
        rawButton.setOnClickListener(rawClickListener);
        bottomLayout.findViewById(com.android.gmacs.R.id.raw_text).setOnClickListener(rawClickListener);
        selectButton = bottomLayout.findViewById(com.android.gmacs.R.id.select);
        selectButton.setTag(false);
        selectButton.setOnClickListener(selectClickListener);
        selectText = findViewById(com.android.gmacs.R.id.select_text);
        selectText.setOnClickListener(selectClickListener);
    }

    /**
     * Flips the raw toggle, keeping the tag and the icon in step.
     */
    private View.OnClickListener rawClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ((Boolean) rawButton.getTag()) {
                rawButton.setTag(false);
                rawButton.setImageResource(R.drawable.wchat_btn_radio_unselected_white);
            } else {
                rawButton.setTag(true);
                rawButton.setImageResource(R.drawable.wchat_btn_radio_selected);
            }
        }
    };

    /**
     * Toggles the current page in or out of selectedMedia. Adding is refused when canSendMedia
     * rejects the item or the limit is reached; with maxSelectCount 10 and 10 already picked, an
     * 11th shows the reach_send_max toast and nothing changes.
     */
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String media = mediaList.get(currentIndex);
            if ((Boolean) selectButton.getTag()) {
                selectButton.setTag(false);
                selectButton.setImageResource(R.drawable.wchat_btn_radio_unselected_white);
                selectedMedia.remove(media);
            } else {
                if(!canSendMedia(media, v.getContext())){
                    return;
                }
                if (selectedMedia.size() >= maxSelectCount) {
                    ToastUtil.showToast(String.format(getString(R.string.reach_send_max), maxSelectCount));
                    return;
                }
                selectButton.setTag(true);
                selectButton.setImageResource(R.drawable.wchat_btn_radio_selected);
                selectedMedia.add(media);
                // A GIF that GmacsUiUtil says will be compressed still gets selected; the toast
                // only warns about it.
                if (GmacsUiUtil.willGifCompress(mediaList.get(currentIndex))) {
                    ToastUtil.showToast(getText(R.string.gif_will_compress));
                }
            }
            updateSendButtonText();
        }
    };

    /**
     * Builds the result for the caller. A camera or latest-photo preview left without pressing
     * send returns RESULT_CANCELED with no data. Every other exit returns RESULT_OK with "func",
     * "raw" and the selected paths wrapped in MediaUrlArrayListWrapper.
     */
    public void myOnBack(String func) {
        Intent intent = new Intent();
        intent.putExtra("func", func);
        intent.putExtra("raw", ((Boolean) rawButton.getTag()).booleanValue());
        intent.putExtra("selected_media_data", new MediaUrlArrayListWrapper(selectedMedia));

        if((fromCamera || fromLatestPhoto) && cancelled) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void onPause() {
        // Stops the video on the current page when the activity leaves the foreground. Image pages
        // are not in the adapter's map, so the lookup returns null for them and nothing happens.
        super.onPause();
        if(pagerAdapter != null) {
            View itemView = pagerAdapter.getItemView(currentIndex);
            if(itemView != null) {
                WChatVideoView videoView = itemView.findViewById(com.android.gmacs.R.id.video_view);
                if(videoView != null) {
                    videoView.stopPlaying();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies immersive full-screen flags on each resume, on API 19 and later, since leaving
        // and returning can clear them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackEnabled(false);
        setContentView(com.android.gmacs.R.layout.gmacs_activity_media_browser);
    }

    /**
     * Shows the plain send label for an empty selection; otherwise it formats send_count with the
     * size, for example 3 selected gives send_count with 3.
     */
    private void updateSendButtonText() {
        int count = selectedMedia.size();
        if (count == 0) {
            titleBar.rightTextView.setText(R.string.send);
        } else {
            titleBar.rightTextView.setText(String.format(getString(R.string.send_count), count));
        }
    }

    /**
     * Returns true at once for paths without "#", so images are always sendable. A video is
     * refused when its duration value is above 300, or when its larger dimension is 2000 or more;
     * for example 1920x1080 passes and 3840x2160 is refused. Each refusal shows the shared dialog
     * and returns false.
     */
    private boolean canSendMedia(String mediaPath, Context context) {
        // Video entries start with "#" and carry their duration after "&duration&"
        if(mediaPath.startsWith("#")) {
            int lastPrefixIndex = mediaPath.lastIndexOf("&duration&");
            // The offset of 10 is the length of "&duration&", so the parse starts just after the
            // marker.
            int duration = StringUtil.parseInt(mediaPath.substring(lastPrefixIndex + 10));
            if(duration > 300) {
                // Whichever check builds the dialog first fixes its width and its button action
                // for the rest of the activity. After that only the message text changes.
                if(dialog == null) {
                    View contentView = LayoutInflater.from(context).inflate(R.layout.gmacs_dialog_album_video, null);
                    ((TextView)contentView.findViewById(R.id.message)).setText(R.string.send_video_not_allowed_because_of_exceeding_time_limit);
                    final View neutralButton = contentView.findViewById(R.id.neu_btn);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog = new GmacsDialog.Builder(context, GmacsDialog.Builder.MODE_CUSTOM_VIEW)
                            .initDialog(contentView)
                            .setCancelable(false);
                    dialog.create().setLayout(GmacsUtils.dipToPixel(270), WindowManager.LayoutParams.WRAP_CONTENT);

                    // Captures the system UI flags in force when the dialog is built and restores
                    // them on dismiss, so the immersive mode set in onResume comes back.
                    final int uiVisibilityMode = getWindow().getDecorView().getSystemUiVisibility();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            getWindow().getDecorView().setSystemUiVisibility(uiVisibilityMode);
                        }
                    });
                }
                // Skips showing again while the dialog is already on screen, for example after
                // repeated taps.
                if(!dialog.isShowing()) {
                    TextView messageView = dialog.getContentView().findViewById(R.id.message);
                    messageView.setText(R.string.send_video_not_allowed_because_of_exceeding_time_limit);
                    dialog.show();
                }
                return false;
            } else {
                // The retriever is released in the finally block even when setDataSource or
                // extraction throws; that exception still propagates to the caller.
                MediaMetadataRetriever myRetr = new MediaMetadataRetriever();
                final int realWidth;
                final int realHeight;
                try {
                    // The leading "#" and the duration suffix are stripped to get the path given
                    // to the retriever.
                    myRetr.setDataSource(lastPrefixIndex > 0 ? mediaPath.substring(1, lastPrefixIndex) : mediaPath.substring(1));
                    String realWidthString = myRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String realHeightString = myRetr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // A missing width or height is read as 2000, which is at the limit below, so a
                    // video whose size can't be read is refused.
                    realWidth = realWidthString == null ? 2000 : StringUtil.parseInt(realWidthString);
                    realHeight = realHeightString == null ? 2000 : StringUtil.parseInt(realHeightString);
                } finally {
                    // A failure while releasing is ignored so that it does not replace the result
                    // or exception of the block above.
                    try { myRetr.release(); } catch (java.io.IOException ignored) { }
                }
                if(Math.max(realWidth, realHeight) >= 2000) {
                    if(dialog == null) {
                        View contentView = LayoutInflater.from(context).inflate(R.layout.gmacs_dialog_album_video, null);
                        TextView messageTextView = (TextView) contentView.findViewById(R.id.message);
                        messageTextView.setText(R.string.send_video_not_allowed_because_of_exceeding_resolution_limit);
                        final View neutralButton = contentView.findViewById(R.id.neu_btn);
                        neutralButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog = new GmacsDialog.Builder(context, GmacsDialog.Builder.MODE_CUSTOM_VIEW)
                                .initDialog(contentView)
                                .setCancelable(false);
                        // This dialog is 72% of the screen width; for a 1080-pixel screen,
                        // Math.round(777.6) gives 778 pixels.
                        dialog.create().setLayout(Math.round(UIKitEnvi.screenWidth * .72f),
                                WindowManager.LayoutParams.WRAP_CONTENT);
                    }
                    if(!dialog.isShowing()) {
                        TextView messageView = dialog.getContentView().findViewById(R.id.message);
                        messageView.setText(R.string.send_video_not_allowed_because_of_exceeding_resolution_limit);
                        dialog.show();
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it hides or shows the title bar and the
     * bottom layout together and records the new state.
     */
    private void setBottomBarHidden(boolean hidden) {
        if(hidden == bottomBarHidden) {
            return;
        }
        if(hidden) {
            hideTitleBar();
            bottomLayout.setVisibility(View.GONE);
            bottomBarHidden = true;
        } else {
            showTitleBar();
            bottomLayout.setVisibility(View.VISIBLE);
            bottomBarHidden = false;
        }
    }

    /**
     * Builds one page per path. Videos get an inflated layout with a thumbnail, a progress view
     * that acts as the play button, and a video view; images get a zoomable PhotoView. Taps on any
     * page toggle the bars.
     */
    private class AlbumPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener {
        private List<String> mediaPaths;
        /**
         * Maps positions to the live video page views so the activity can stop their playback.
         * Entries are added only for video pages and are removed in destroyItem.
         */
        private SparseArray<View> itemViews;

        AlbumPagerAdapter(List<String> mediaPaths) {
            this.mediaPaths = mediaPaths;
            this.itemViews = new SparseArray<>();
        }

        View getItemView(int position) {
            return itemViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            itemViews.remove(position);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mediaPaths.size();
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            setBottomBarHidden(!bottomBarHidden);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            String mediaPath = mediaPaths.get(position);
            if(mediaPath.startsWith("#")) {
                final Context context = container.getContext();
                RelativeLayout itemLayout = (RelativeLayout) LayoutInflater
                        .from(context).inflate(R.layout.gmacs_item_media_video,
                                container, false);
                // The video path is the entry minus its leading "#"; the thumbnail loads from it
                // with no size hint.
                final String videoPath = mediaPath.substring(1);
                final AnimatedImageView thumbnailImage = itemLayout.findViewById(R.id.thumbnail_image);
                thumbnailImage.setImageUrl(0, 0, null, videoPath);
                thumbnailImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBottomBarHidden(!bottomBarHidden);
                    }
                });
                final WChatVideoView videoView = itemLayout.findViewById(com.android.gmacs.R.id.video_view);
                final ProgressView progressView = itemLayout.findViewById(com.android.gmacs.R.id.progress_view);
                // Tapping the progress view hides it, starts playback and hides the bars for
                // viewing.
                progressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressView.setVisibility(View.GONE);
                        videoView.startPlaying(videoPath, false, false);
                        setBottomBarHidden(true);
                    }
                });
                // The cover listener swaps between the thumbnail with its play control and the
                // video view, so only one of them is visible at a time.
                videoView.setCoverListener(new WChatVideoView.CoverListener() {
                    @Override
                    public void showCover() {
                        progressView.setVisibility(View.VISIBLE);
                        thumbnailImage.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void hideCover() {
                        thumbnailImage.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                    }
                });
                videoView.addOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setBottomBarHidden(!bottomBarHidden);
                    }
                });
                container.addView(itemLayout);
                itemViews.put(position, itemLayout);
                return itemLayout;
            } else {
                // The 2-pixel side padding leaves a small gap between neighbouring image pages.
                // Image pages are not put in itemViews.
                PhotoView imageView = new PhotoView(container.getContext());
                imageView.setPadding(2, 0, 2, 0);
                imageView.setImageUrl(thumbnailWidth, thumbnailHeight, mediaPath, mediaPath);
                imageView.setOnPhotoTapListener(this);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as instantiateItem returns it.
            return view == object;
        }
    }
}
