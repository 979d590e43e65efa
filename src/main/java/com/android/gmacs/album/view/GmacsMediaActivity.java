/*
 * Shows a conversation's image and video messages in a full-screen swipeable pager, and offers
 * save, delete and forward for the page on screen. initData fills messages from one of three
 * sources: a single message handed over through setSpecficMsg, the chat view model, or a
 * message-manager query around a starting local id. It then finds the page whose local id matches
 * the requested one, and showPager attaches a MediaPagerAdapter. The adapter builds zoomable image
 * pages, or video pages whose clips are downloaded under buildDownloadKey and played in place.
 * messages, currentIndex, initialIndex and isFirstLoad are shared by the pager listener, the
 * adapter callbacks and the menu actions.
 */
package com.android.gmacs.album.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.gmacs.R;
import com.android.gmacs.activity.BaseActivity;
import com.android.gmacs.album.AlbumConstant;
import com.android.gmacs.chat.view.card.IMImageMsgView;
import com.android.gmacs.chat.view.card.IMVideoMsgView;
import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;
import com.android.gmacs.downloader.resumable.DownloadRequestManager;
import com.android.gmacs.downloader.resumable.DownloadState;
import com.android.gmacs.downloader.resumable.FileRequest;
import com.android.gmacs.downloader.resumable.ResponseListener;
import com.android.gmacs.forward.activity.WChatForwardMessageActivity;
import com.android.gmacs.photo.AlbumViewPager;
import com.android.gmacs.photo.photoview.PhotoView;
import com.android.gmacs.photo.photoview.PhotoViewAttacher;
import com.android.gmacs.utils.ExecutorUtil;
import com.android.gmacs.utils.FileUtil;
import com.android.gmacs.utils.GmacsUiUtil;
import com.android.gmacs.utils.ImageUtil;
import com.android.gmacs.utils.PermissionUtil;
import com.android.gmacs.utils.ToastUtil;
import com.android.gmacs.utils.UIKitEnvi;
import com.android.gmacs.widget.GmacsDialog;
import com.android.gmacs.widget.ProgressView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.common.gmacs.core.ClientManager;
import com.common.gmacs.core.MessageManager;
import com.common.gmacs.core.WChatClient;
import com.common.gmacs.msg.IMMessage;
import com.common.gmacs.msg.data.IMImageMsg;
import com.common.gmacs.msg.data.IMTextMsg;
import com.common.gmacs.msg.data.IMVideoMsg;
import com.common.gmacs.parse.contact.ShopParams;
import com.common.gmacs.parse.message.Message;
import com.common.gmacs.parse.pair.TalkOtherPair;
import com.common.gmacs.utils.CloseUtil;
import com.common.gmacs.utils.GLog;
import com.common.gmacs.utils.StringUtil;
import com.dortefen.wchat.logic.chat.vm.ChatVM;
import com.dortefen.wchat.logic.chat.vm.IChatVM;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Entry and exit animate between the tapped chat thumbnail and the full-screen page, using the
 * width, height, x, y and overClip intent extras; only the page at initialIndex receives them.
 * onCreate sets the layout and window flags. initView and initData are overridden base-activity
 * hooks: one binds the views and the other starts loading the pages.
 */
public class GmacsMediaActivity extends BaseActivity {
    /**
     * Pages shown by the pager, one message per position; adapter positions, currentIndex and
     * initialIndex all index into this list. It is filled from asynchronous callbacks and must be
     * complete before showPager attaches the adapter, because the adapter is never notified of
     * later changes.
     */
    private List<Message> messages = new ArrayList<>();
    private AlbumViewPager viewPager;
    private LinearLayout imageLayout;
    /**
     * Opens the album browser. It is left null when launchedFromAlbum is true, which is why every
     * use checks for null first.
     */
    private ImageView albumLauncher;
    /**
     * Position of the message whose mLocalId equals mediaLocalId, found after loading; it stays 0
     * when no message matches. Only this page gets the enter animation and, on back or tap, the
     * reverse exit animation.
     */
    private int initialIndex;
    /**
     * Position of the page now shown, updated at the end of onPageSelected. Save, menu, delete and
     * forward all act on messages.get(currentIndex). Download callbacks compare it with their own
     * page position to decide whether to show dialogs or start playback.
     */
    int currentIndex;
    private MediaPagerAdapter pagerAdapter;
    /**
     * Local id of the message the user opened; each loaded message is matched against it to choose
     * initialIndex. It defaults to 0 when the extra is absent.
     */
    private long mediaLocalId;
    /**
     * Set from the intent in initView. When true, the album launcher is removed and the combined
     * list in loadMessagesAround is not reversed.
     */
    private boolean launchedFromAlbum;
    /**
     * True only while the single message from setSpecficMsg is shown. It removes the delete entry
     * from the menu and keeps the album launcher hidden after the first image load.
     */
    private boolean specificOnly;
    /**
     * True until the initial page's image or thumbnail finishes loading. While it is true, the
     * initial video page hides its progress view and auto-plays on load, and a failed initial
     * image load finishes the activity. For an initial video, onPageSelected also keeps the album
     * launcher hidden during this time.
     */
    private boolean isFirstLoad = true;
    /**
     * Passed to every startPlaying call; it is read from the isMute extra each time a video page
     * is built.
     */
    private boolean isMute;
    /**
     * Message shown when the usespecfic extra is set and no user id or valid source is given.
     * Because it is static, it must be assigned through setSpecficMsg before the activity is
     * started.
     */
    private static Message specificMessage;
    private String userId;
    private int userSource;
    private String shopId;
    private int shopSource;
    private RelativeLayout funcsBar;
    /**
     * Bottom sheet with save, delete and forward, built on first use and then reused. Its handlers
     * read messages.get(currentIndex) when clicked, not the message present when the sheet was
     * built.
     */
    private GmacsDialog.Builder menuDialog;
    /**
     * Save-only bottom sheet for pages built from a text message that quotes an image; it is built
     * on the first long press.
     */
    private GmacsDialog.Builder saveDialog;

    /**
     * Stores the message for single-message mode. Only initData reads it, putting it in as the
     * sole page.
     */
    public static void setSpecficMsg(Message message) {
        specificMessage = message;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Picks where the pages come from. Without a user id, or with a negative userSource, it shows
     * only specificMessage when usespecfic is true and otherwise closes. With a user, it resolves
     * the talk id for that user, source and shop, and uses that chat's view model when one exists
     * and the viewer was not opened from the album. Otherwise it queries the message manager
     * around beginLocalId for mediaCount media messages.
     */
    @Override protected void initData() {
        Intent intent = getIntent();
        // userSource and shopSource default to -1, and a -1 userSource sends control into the
        // single-message branch below.
        mediaLocalId = intent.getLongExtra("mediaLocalId", 0L);
        userId = intent.getStringExtra("userId");
        userSource = intent.getIntExtra("userSource", -1);
        shopId = intent.getStringExtra("shopId");
        shopSource = intent.getIntExtra("shopSource", -1);
        long beginLocalId = intent.getLongExtra("beginLocalId", 0L);
        int mediaCount = intent.getIntExtra("mediaCount", 0);
        boolean launchedFromAlbum = intent.getBooleanExtra("launchedFromAlbum", false);
        boolean useSpecific = intent.getBooleanExtra("usespecfic", false);
        if (TextUtils.isEmpty(userId) || userSource < 0) {
            if (useSpecific) {
                specificOnly = true;
                // In single-message mode the launcher is hidden and the list is replaced by that
                // one message, so initialIndex and currentIndex keep their default of 0.
                albumLauncher.setVisibility(View.GONE);
                messages.clear();
                messages.add(specificMessage);
                showPager();
            } else {
                finish();
            }
            // Both branches return, so the conversation lookup below never runs without a user id.
            return;
        }

        // The view model is looked up by the talk id resolved from the user, source and shop. A
        // null result sends loading through the message manager instead.
        ChatVM chatVM =
                ChatVM.getChatVM(WChatClient.at(clientIndex).getTalkIdByOtherShop(new TalkOtherPair(userId,
                        userSource, new ShopParams(shopId, shopSource))));
        // This reads the local copy of the launchedFromAlbum extra declared above, not the field;
        // both come from the same extra.
        if (chatVM != null && !launchedFromAlbum) {
            loadFromViewModel(chatVM);
        } else {
            loadMessagesAround(beginLocalId, mediaCount);
        }
    }

    /**
     * Binds the pager, the action bar and the album launcher. The launcher passes the same
     * conversation extras plus albumTitle to WChatAlbumBrowserActivity and then finishes this
     * viewer, so the browser takes its place instead of stacking on top.
     */
    @Override protected void initView() {
        launchedFromAlbum = getIntent().getBooleanExtra("launchedFromAlbum", false);
        if (!launchedFromAlbum) {
            albumLauncher = (ImageView) findViewById(R.id.album_launcher);
            albumLauncher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GmacsMediaActivity.this, WChatAlbumBrowserActivity.class);
                    intent.putExtra("clientIndex", clientIndex);
                    intent.putExtra("userId", userId);
                    intent.putExtra("userSource", userSource);
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("shopSource", shopSource);
                    intent.putExtra("albumTitle", getIntent().getStringExtra("albumTitle"));
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            albumLauncher = (ImageView) findViewById(R.id.album_launcher);
            albumLauncher.setVisibility(View.GONE);
            // Setting the reference to null turns every later launcher visibility change into a
            // no-op for viewers opened from the album.
            albumLauncher = null;
        }
        imageLayout = (LinearLayout) findViewById(R.id.activity_image_layout);
        viewPager = (AlbumViewPager) findViewById(R.id.vp_content_image);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // This runs before currentIndex is updated, so viewAt(currentIndex) still returns the
            // page being left. For an initial video message the launcher reappears only once the
            // first load has finished; for any other initial message it becomes visible on every
            // page change.
            @Override
            public void onPageSelected(int position) {
                //stop playing video on flipping
                View oldView = pagerAdapter.viewAt(currentIndex);
                if (currentIndex != position && oldView != null) {
                    WChatVideoView videoView = oldView.findViewById(R.id.video_view);
                    if (videoView != null) {
                        videoView.stopPlaying();
                    }
                }
                if (albumLauncher != null) {
                    // The launcher rule depends on the type of the initial message, not of the
                    // newly selected page.
                    Message initialMsg = messages.get(initialIndex);
                    if (initialMsg.getMsgContent() instanceof IMVideoMsg) {
                        if (!isFirstLoad) {
                            albumLauncher.setVisibility(View.VISIBLE);
                        }
                    } else {
                        albumLauncher.setVisibility(View.VISIBLE);
                    }
                }
                // Updated last, so the checks above see the page that was left.
                currentIndex = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Bar holding the save and menu buttons; exitWithAnimation hides it before any exit
        // animation runs.
        funcsBar = (RelativeLayout) findViewById(R.id.album_funcs_bar);
        ImageView saveButton = findViewById(R.id.album_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveCurrentMedia();
            }
        });
        ImageView menuButton = findViewById(R.id.album_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showMenuDialog();
            }
        });
    }

    /**
     * Tap handlers for image pages: a tap on the picture and a tap outside it both start
     * exitWithAnimation.
     */
    private PhotoViewAttacher.OnViewTapListener viewTapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override public void onViewTap(View view, float x, float y) {
            exitWithAnimation();
        }
    };

    private PhotoViewAttacher.OnPhotoTapListener photoTapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override public void onPhotoTap(View view, float x, float y) {
            exitWithAnimation();
        }
    };

    /**
     * Long press on image and video pages opens the menu; returning false reports the event as not
     * consumed.
     */
    private View.OnLongClickListener menuLongClickListener = new View.OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
            showMenuDialog();
            return false;
        }
    };

    /**
     * Long-press handler for pages made from a text message that quotes an image. The sheet reuses
     * the generic bottom dialog layout and hides its message text, first divider and other
     * buttons. Save acts only when the current page's quote type is image; any other content just
     * dismisses the sheet.
     */
    private View.OnLongClickListener saveLongClickListener = new View.OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
            if (saveDialog == null) {
                LinearLayout dialog =
                        (LinearLayout) LayoutInflater.from(GmacsMediaActivity.this).inflate(R.layout.wchat_bottom_dialog_layout, null);
                TextView message = (TextView) dialog.findViewById(R.id.message);
                message.setVisibility(View.GONE);
                dialog.findViewById(R.id.divider1).setVisibility(View.GONE);
                TextView button1 = (TextView) dialog.findViewById(R.id.button1);
                button1.setText(R.string.save);
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IMMessage msgContent = messages.get(currentIndex).getMsgContent();
                        if (msgContent instanceof IMTextMsg) {
                            IMTextMsg textMsg = (IMTextMsg) msgContent;
                            if ("image".equals(textMsg.imQuoteContent.quotedShowType)) {
                                saveImage((IMImageMsg) textMsg.imQuoteContent.quotedContent);
                            }
                        }
                        saveDialog.dismiss();
                    }

                });
                dialog.findViewById(R.id.button2).setVisibility(View.GONE);
                dialog.findViewById(R.id.divider2).setVisibility(View.GONE);
                dialog.findViewById(R.id.button3).setVisibility(View.GONE);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                cancel.setText(R.string.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveDialog.dismiss();
                    }
                });
                // Captures the decor view's system UI flags at build time. The dismiss listener
                // writes them back, so the immersive full-screen state returns after the sheet
                // closes.
                final int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                saveDialog = new GmacsDialog.Builder(GmacsMediaActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(dialog)
                        .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setCancelable(true);
                saveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                    }
                });
                // setLayout and setWindowAnimations are chained on the object returned by
                // create(), which gives a full-width, wrap-height sheet with the popup animation.
                saveDialog.create().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setWindowAnimations(R.style.popupwindow_anim);
            }
            if (saveDialog != null) {
                if (!saveDialog.isShowing()) {
                    saveDialog.show();
                }
            }
            return false;
        }
    };

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
    }

    /**
     * Back uses the same exit path as a tap, so the initial page can animate back to its
     * thumbnail.
     */
    @Override public void onBackPressed() {
        exitWithAnimation();
    }

    /**
     * From KitKat on, the status and navigation bars are made translucent before the layout is
     * set. Back handling, immersive mode and the title bar are configured through the base
     * activity's setters.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setBackEnabled(false);
        setImmersiveEnabled(true);
        setContentView(R.layout.gmacs_activity_media);
        setTitleBarEnabled(false);
    }

    /**
     * Pages removed earlier were already released in destroyItem, so together the two paths
     * unregister the download listener of each video page that was instantiated.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            pagerAdapter.destroy();
        }
    }

    /**
     * Stops playback of the visible video when the activity leaves the foreground; onResume does
     * not restart it.
     */
    @Override protected void onPause() {
        super.onPause();
        if (pagerAdapter != null) {
            View oldView = pagerAdapter.viewAt(currentIndex);
            if (oldView != null) {
                WChatVideoView videoView = oldView.findViewById(R.id.video_view);
                if (videoView != null) {
                    videoView.stopPlaying();
                }
            }
        }
    }

    /**
     * Reapplies the sticky immersive full-screen flags on every resume, hiding the status bar and
     * laying content out behind it.
     */
    @Override protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Save-button handler. Only direct image and video messages are saved here; a text message
     * quoting an image is saved only through its long-press sheet.
     */
    private void saveCurrentMedia() {
        IMMessage msgContent = messages.get(currentIndex).getMsgContent();
        if (msgContent instanceof IMImageMsg) {
            saveImage((IMImageMsg) msgContent);
        } else if (msgContent instanceof IMVideoMsg) {
            saveVideo((IMVideoMsg) msgContent);
        }
    }

    /**
     * Some callers are background message callbacks, so the adapter is attached on the UI thread.
     * setCurrentItem is skipped for 0 because a fresh adapter already starts at position 0.
     */
    private void showPager() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(pagerAdapter = new MediaPagerAdapter());
                if (currentIndex != 0) {
                    viewPager.setCurrentItem(currentIndex);
                }
            }
        });
    }

    /**
     * On first use, builds the menu from the message shown at that moment. It offers save (hidden
     * when the image's network path ends in gif), delete (only outside single-message mode) and
     * forward, and it warms the image cache. Later calls reuse the sheet: they redo the save
     * visibility and the cache warm-up for the current page, and show the sheet only if it is not
     * already showing.
     */
    private void showMenuDialog() {
        if (menuDialog == null) {
            LinearLayout dialog =
                    (LinearLayout) LayoutInflater.from(GmacsMediaActivity.this).inflate(R.layout.wchat_bottom_dialog_layout, null);
            final IMMessage msgContent = messages.get(currentIndex).getMsgContent();
            TextView message = (TextView) dialog.findViewById(R.id.message);
            message.setVisibility(View.GONE);
            dialog.findViewById(R.id.divider1).setVisibility(View.GONE);
            TextView button1 = (TextView) dialog.findViewById(R.id.button1);
            button1.setText(R.string.save);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMMessage msgContent = messages.get(currentIndex).getMsgContent();
                    if (msgContent instanceof IMImageMsg) {
                        saveImage((IMImageMsg) msgContent);
                    } else if (msgContent instanceof IMVideoMsg) {
                        saveVideo((IMVideoMsg) msgContent);
                    }
                    menuDialog.dismiss();
                }

            });
            if(msgContent instanceof IMImageMsg) {
                String networkPath = ((IMImageMsg)msgContent).getNetworkPath();
                // The suffix tested here is gif without a leading dot, so any network path ending
                // in those three letters hides save.
                if (networkPath.endsWith("gif")) {
                    button1.setVisibility(View.GONE);
                }
            }
            if (!specificOnly) {
                // divider2 and button2 are made visible only outside single-message mode, so a
                // lone handed-over message cannot be deleted from here.
                dialog.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
                TextView button2 = (TextView) dialog.findViewById(R.id.button2);
                button2.setVisibility(View.VISIBLE);
                button2.setText(R.string.delete);
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the current message through the message manager of the talk's
                        // other user. For a shop message, ShopParams comes from whichever side has
                        // user source 9999, checking the sender first; otherwise null is passed.
                        // Success closes the viewer on the UI thread, and failure shows the
                        // returned description.
                        Message sendMessage = messages.get(currentIndex);
                        IMMessage msgContent = sendMessage.getMsgContent();
                        Message.MessageUserInfo userInfo = sendMessage.getTalkOtherUserInfo();
                        ShopParams shopParams = null;
                        if (sendMessage.isShop()) {
                            if (sendMessage.mSenderInfo.mUserSource == 9999) {
                                shopParams = new ShopParams(sendMessage.mSenderInfo.mUserId, sendMessage.mSenderInfo.mUserSource);
                            } else if (sendMessage.mReceiverInfo.mUserSource == 9999){
                                shopParams = new ShopParams(sendMessage.mReceiverInfo.mUserId, sendMessage.mReceiverInfo.mUserSource);
                            }
                        }
                        
                        WChatClient.at(clientIndex).getMessageManager(shopParams)
                                    .deleteMsgByLocalIdAsync(userInfo.mUserId, userInfo.mUserSource, sendMessage.mLocalId, new MessageManager.DeleteMsgListener() {
                                        @Override
                                        public void onAfterDeleteMessage(int errorCode, String desc, String otherId, int otherSource, long localId) {
                                            if (errorCode == 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                });

                                            } else {
                                                ToastUtil.showToast(desc);
                                            }
                                        }
                                    });
                        // The download pause is sent right after the asynchronous delete request,
                        // without waiting for its result, using the same key that started the
                        // download.
                        if (msgContent instanceof IMVideoMsg) {
                            DownloadRequestManager.pause(((IMVideoMsg)msgContent).getNetworkPath(), buildDownloadKey(msgContent));
                        }
                        // The sheet closes at once; the delete result arrives later through the
                        // listener.
                        menuDialog.dismiss();
                    }
                });
            }
            dialog.findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            final TextView button3 = (TextView) dialog.findViewById(R.id.button3);
            button3.setVisibility(View.VISIBLE);
            button3.setText(R.string.forward);
            // Forward passes the current page's content and the client index to
            // WChatForwardMessageActivity.startSelf, then closes the sheet.
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMMessage msgContent = messages.get(currentIndex).getMsgContent();
                    WChatForwardMessageActivity.startSelf(clientIndex, GmacsMediaActivity.this, msgContent);
                    menuDialog.dismiss();
                }

            });
            // Fills Glide's cache with the current image's network path while the sheet is being
            // built.
            preloadImage(msgContent);
            TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            cancel.setText(R.string.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuDialog.dismiss();
                }

            });
            // The flags are captured once, at first build, and each later dismissal restores those
            // same flags.
            final int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            menuDialog =
                    new GmacsDialog.Builder(GmacsMediaActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW).initDialog(dialog)
                            .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setCancelable(true);
            menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                }
            });
            menuDialog.create().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).setWindowAnimations(R.style.popupwindow_anim);
            menuDialog.show();
        } else {
            if (!menuDialog.isShowing()) {
                // When the built dialog is shown again, the cache warm-up is done for the page now
                // shown, and the save button is shown or hidden for that page as on first build.
                IMMessage msgContent = messages.get(currentIndex).getMsgContent();
                menuDialog.getContentView().findViewById(R.id.button1).setVisibility(msgContent instanceof IMImageMsg
                        && ((IMImageMsg) msgContent).getNetworkPath().endsWith("gif") ? View.GONE : View.VISIBLE);
                preloadImage(msgContent);
                menuDialog.show();
            }
        }
    }

    /**
     * Save path for Android 10 and later, which asks for no storage permission. A network path
     * ending in .gif goes to saveGifFromUrl. Otherwise the local file is used when present, else a
     * server URL scaled to fit the screen. The bitmap is loaded without the first-level cache,
     * then saveBitmap writes it on the IO executor under an MD5 of the URL. Unlike the older path,
     * there is no check for an existing file.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void saveImageScoped(@NonNull final IMImageMsg msg) {
        String networkPath = msg.getNetworkPath();
        if (networkPath.endsWith(".gif")) {
            saveGifFromUrl(networkPath);
        } else {
            String imageUrl = msg.getLocalPath();
            if (TextUtils.isEmpty(imageUrl)) {
                // size[0] is the width and size[1] the height, and makeUpUrl takes the height
                // before the width, so they are passed in that order.
                int[] size = ImageUtil.getScaleSize(msg.getWidth(), msg.getHeight(), UIKitEnvi.screenWidth, UIKitEnvi.screenHeight,
                        IMImageMsgView.picMinSize, IMImageMsgView.picMinSize);
                imageUrl = ImageUtil.makeUpUrl(msg.getNetworkPath(), size[1], size[0]);
            }
            final String finalImageUrl = imageUrl;
            RequestManager.getInstance().getNoL1CacheImageLoader().get(imageUrl,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            GLog.e(TAG, "onErrorResponse = " + error.toString());
                            ToastUtil.showToast(R.string.save_failed);
                        }

                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                            // A response without a bitmap is ignored; only a decoded bitmap leads
                            // to a write and a toast.
                            if (response.getBitmap() != null) {
                                ExecutorUtil.getIOExecutor().execute(new Runnable() {
                                    @Override public void run() {
                                        if (saveBitmap(response.getBitmap(), StringUtil.MD5(finalImageUrl))) {
                                            ToastUtil.showToast(getResources().getString(R.string.picture_save_ok_q));
                                        } else {
                                            ToastUtil.showToast(R.string.save_failed);
                                        }
                                    }
                                });
                            }
                        }
                    }, UIKitEnvi.screenWidth, UIKitEnvi.screenHeight, ImageView.ScaleType.CENTER_INSIDE, 0, 0);
        }
    }

    /**
     * Below Android 10, the image is written to the app's save directory once
     * WRITE_EXTERNAL_STORAGE is granted under request code 2. If permission is denied, the
     * storage-permission message is shown instead.
     */
    private void saveImage(@NonNull final IMImageMsg msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageScoped(msg);
        } else {
            PermissionUtil.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2, new PermissionUtil.PermissionCallBack() {
                        @Override public void onCheckedPermission(boolean granted) {
                            if (granted) {
                                String networkPath = msg.getNetworkPath();
                                if (networkPath.endsWith(".gif")) {
                                    saveGifFromUrl(networkPath);
                                } else {
                                    final String imageUrl;
                                    String url = msg.getLocalPath();
                                    if (!TextUtils.isEmpty(url)) {
                                        imageUrl = url;
                                    } else {
                                        int[] size = ImageUtil.getScaleSize(msg.getWidth(), msg.getHeight(), UIKitEnvi.screenWidth, UIKitEnvi.screenHeight,
                                                IMImageMsgView.picMinSize, IMImageMsgView.picMinSize);
                                        url = ImageUtil.makeUpUrl(msg.getNetworkPath(), size[1], size[0]);
                                        imageUrl = url;
                                    }
                                    // Hashing the URL gives a stable file name, so saving the same
                                    // image a second time hits the exists check and no download
                                    // happens.
                                    String name = StringUtil.MD5(imageUrl);
                                    File image = new File(GmacsUiUtil.getSaveImageFileDirectory(GmacsMediaActivity.this), name + ".jpg");
                                    if (image.exists()) {
                                        ToastUtil.showToast(getResources().getString(
                                                R.string.picture_already_exists, "WChat"));
                                    } else {
                                        RequestManager.getInstance().getNoL1CacheImageLoader().get(imageUrl,
                                                new ImageLoader.ImageListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        GLog.e(TAG, "onErrorResponse = " + error.toString());
                                                        ToastUtil.showToast(R.string.save_failed);
                                                    }

                                                    @Override
                                                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                                                        if (response.getBitmap() != null) {
                                                            ExecutorUtil.getIOExecutor().execute(new Runnable() {
                                                                @Override public void run() {
                                                                    if (saveBitmap(response.getBitmap(), StringUtil.MD5(imageUrl))) {
                                                                        ToastUtil.showToast(getResources().getString(
                                                                                R.string.picture_save_ok, "WChat"));
                                                                    } else {
                                                                        ToastUtil.showToast(R.string.save_failed);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, UIKitEnvi.screenWidth, UIKitEnvi.screenHeight, ImageView.ScaleType.CENTER_INSIDE, 0, 0);
                                    }
                                }
                            } else {
                                ToastUtil.showToast(getString(R.string.permission_storage_write, "图片"));
                            }
                        }
                    });
        }
    }

    /**
     * Handles three cases. A valid local file is copied once storage permission is granted. With
     * only a network path, the server is asked to checkFile first, and then the resumable
     * download's state decides: no state, loading, paused and failed each show a toast, while
     * finished looks up the downloaded file and copies it after permission. With neither path,
     * only an error is logged.
     */
    private void saveVideo(final IMVideoMsg msg) {
        final String localPath = msg.getLocalValidPath();
        final String networkPath = msg.getNetworkPath();
        GLog.i(TAG, "localPath " + localPath + " networkPath:" + networkPath);
        if (!TextUtils.isEmpty(localPath)) {
            PermissionUtil.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2, new PermissionUtil.PermissionCallBack() {
                        @Override public void onCheckedPermission(boolean granted) {
                            if (granted) {
                                saveVideoFile(localPath);
                            } else {
                                ToastUtil.showToast(getString(R.string.permission_storage_write, "视频"));
                            }
                        }
                    });
        } else if (!TextUtils.isEmpty(networkPath)) {
            // checkFile receives the wos file name, the receiver's user source as a string, and
            // the URL. A non-zero error code shows the returned description and nothing is saved.
            WChatClient.at(clientIndex).getBusinessManager()
                    .checkFile(msg.getWosFileName(), String.valueOf(msg.message.mReceiverInfo.mUserSource), networkPath,
                            new ClientManager.CallBack() {
                                @Override
                                public void done(int errorCode, String desc) {
                                    if (errorCode == 0) {
                                        GLog.i(TAG, "save file " + msg);
                                        DownloadState downloadState = DownloadRequestManager.getDownloadState(networkPath, buildDownloadKey(msg));
                                        GLog.i(TAG, "save file DownloadState " + downloadState);
                                        if (downloadState == null) {
                                            ToastUtil.showToast("视频未下载");
                                        } else {
                                            switch (downloadState) {
                                                case loading:
                                                    ToastUtil.showToast("视频正在下载，请稍候");
                                                    break;
                                                case paused:
                                                    ToastUtil.showToast("视频下载已暂停，无法保存");
                                                    break;
                                                case failed:
                                                    ToastUtil.showToast("视频下载失败，无法保存");
                                                    break;
                                                case finished:
                                                    // The finished file is looked up by URL alone; a
                                                    // null path is reported as a failed download.
                                                    final String filePath = DownloadRequestManager.getFilePathByUrl(msg.getNetworkPath());
                                                    if (filePath != null) {
                                                        PermissionUtil.requestPermissions(GmacsMediaActivity.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                2,
                                                                new PermissionUtil.PermissionCallBack() {
                                                                    @Override
                                                                    public void onCheckedPermission(boolean granted) {
                                                                        if (granted) {
                                                                            saveVideoFile(filePath);
                                                                        } else {
                                                                            ToastUtil.showToast(getString(R.string.permission_storage_write, "视频"));
                                                                        }
                                                                    }
                                                                });
                                                    } else {
                                                        ToastUtil.showToast("视频下载失败，无法保存");
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else {
                                        ToastUtil.showToast(desc);
                                    }
                                }
                            });
        } else {
            GLog.e(TAG, "本地路径不存在，远程url也不存在");
        }

    }

    /**
     * Copies a video file into shared storage, naming it with the MD5 of the source path plus
     * .mp4. From Android 10, a MediaStore video row is inserted under the relative path set here
     * and the file is streamed into it on the IO executor. Before that, the save directory is
     * created on the calling thread, the copy runs on the IO executor, and a media-scanner
     * broadcast makes the file visible.
     */
    private void saveVideoFile(final String localPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExecutorUtil.getIOExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ContentResolver contentResolver = getApplicationContext().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, StringUtil.MD5(localPath) + ".mp4");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                    // DATE_ADDED is in seconds, so the milliseconds are divided by 1000; for
                    // example, 5250 ms becomes 5.
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, Long.valueOf(System.currentTimeMillis() / 1000));
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/WChat");
                    Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    Uri insertUri = contentResolver.insert(externalUri, contentValues);
                    // When the insert returns no uri, nothing is copied and no toast is shown.
                    if (insertUri != null) {
                        OutputStream outputStream = null;
                        try {
                            outputStream = contentResolver.openOutputStream(insertUri);
                            // copyFileToStream does not close the output stream; the finally block
                            // closes it after the flush.
                            boolean b = copyFileToStream(localPath, outputStream);
                            if (outputStream != null) {
                                outputStream.flush();
                            }
                            if (b) {
                                ToastUtil.showToast(getResources().getString(R.string.video_save_ok_q));
                            } else {
                                ToastUtil.showToast(R.string.save_failed);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            CloseUtil.closeQuietly(outputStream);
                        }
                    }
                }
            });
        } else {
            File videoDir = new File(GmacsUiUtil.getSaveVideoFileDirectory(this));
            // The directory must exist or be creatable before the copy is queued; otherwise the
            // failure toast is shown at once.
            if (videoDir.exists() || (videoDir.mkdirs())) {
                ExecutorUtil.getIOExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String copyFile = GmacsUiUtil.getSaveVideoFileDirectory(
                                GmacsMediaActivity.this)
                                + File.separator + StringUtil.MD5(
                                localPath) + ".mp4";
                        if (FileUtil.copyFile(localPath, copyFile)) {
                            //通知相册更新
                            Intent intent =
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(new File(copyFile));
                            intent.setData(uri);
                            sendBroadcast(intent);
                            ToastUtil.showToast(getResources().getString(R.string.video_save_ok,
                                    "WChat"));
                        } else {
                            ToastUtil.showToast(R.string.save_failed);
                        }
                    }
                });
            } else {
                ToastUtil.showToast(R.string.save_failed);
            }
        }
    }

    /**
     * Load callbacks can arrive off the main thread, so the finish call is posted to it.
     */
    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Replaces the list with every media-type message the view model returns. The first message
     * whose local id equals mediaLocalId becomes both the current and the initial page. For
     * example, with ids 10, 20 and 30 and mediaLocalId 20, both indexes become 1; with no match,
     * both stay 0. A null or empty result closes the viewer.
     */
    private void loadFromViewModel(ChatVM viewModel) {
        viewModel.getSpecificTypeMessagesAsync(AlbumConstant.MEDIA_SHOW_TYPES, new IChatVM.CallBack() {
            @Override
            public void onGetMessages(List<Message> newMessages) {
                if (newMessages == null || newMessages.isEmpty()) {
                    finishOnUiThread();
                } else {
                    messages.clear();
                    messages.addAll(newMessages);
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i).mLocalId == mediaLocalId) {
                            currentIndex = i;
                            initialIndex = currentIndex;
                            break;
                        }
                    }
                    showPager();
                }
            }
        });
    }

    /**
     * Loads in two steps. First the message at beginLocalId is fetched; if it is an image or video
     * not marked deleted, it becomes the first page and counts against mediaCount. If pages are
     * still owed, countLeft more media messages are fetched relative to beginLocalId and appended,
     * and the whole list is reversed unless launchedFromAlbum. For example, with mediaCount 5 and
     * a usable first message, 4 more are fetched, and after reversal the begin message is last.
     */
    private void loadMessagesAround(final long beginLocalId, final int mediaCount) {
        WChatClient.at(clientIndex).getMessageManager(new ShopParams(shopId, shopSource))
                .getMessagesAsync(userId, userSource, new long[] {beginLocalId}, new MessageManager.GetHistoryMsgCb() {
                    @Override
                    public void done(int errorCode, String desc, List<Message> msg) {
                        // An error or an empty first result closes the viewer.
                        if (errorCode != 0 || msg.isEmpty()) {
                            finishOnUiThread();
                        } else {
                            int countLeft = mediaCount;
                            Message first = msg.get(0);
                            if (first.getMsgContent() instanceof IMImageMsg || first.getMsgContent() instanceof IMVideoMsg) {
                                if (!first.isDeleted) {
                                    messages.add(msg.get(0));
                                    countLeft--;
                                }
                            }
                            // With mediaCount 1 and a usable first message, countLeft reaches 0
                            // and the pager shows just that message. With mediaCount 0 and an
                            // unusable first message, it also stays 0 and the pager shows no
                            // pages.
                            if (countLeft == 0) {
                                showPager();
                            } else {
                                WChatClient.at(clientIndex).getMessageManager(new ShopParams(shopId, shopSource))
                                        .getMessagesByShowTypeForSingleTalk(userId, userSource, AlbumConstant.MEDIA_SHOW_TYPES,
                                                beginLocalId, countLeft, new MessageManager.GetMsgsWithTypeCb() {
                                                    @Override
                                                    public void done(int errorCode, String desc, List<Message> msg) {
                                                        if (errorCode != 0 || msg.isEmpty()) {
                                                            finishOnUiThread();
                                                        } else {
                                                            messages.addAll(msg);
                                                            // Reversal only matters when there are two or more
                                                            // pages.
                                                            if (messages.size() > 1) {
                                                                if (!launchedFromAlbum) {
                                                                    Collections.reverse(messages);
                                                                }
                                                            }
                                                            for (int i = 0; i < messages.size(); i++) {
                                                                if (messages.get(i).mLocalId == mediaLocalId) {
                                                                    currentIndex = i;
                                                                    initialIndex = currentIndex;
                                                                    break;
                                                                }
                                                            }
                                                            showPager();
                                                        }
                                                    }
                                                });
                            }
                        }
                    }
                });
    }

    /**
     * Sets isExiting so a download that finishes afterwards does not start playback, then hides
     * the bar and launcher and clears the black background. On a video page, the thumbnail
     * replaces the player, progress and close views. The reverse animation to the source thumbnail
     * plays only when the current page is the initial one, and the activity finishes when it ends.
     * Otherwise, or when no view is cached, it finishes at once with the gmacs_photo_exit
     * transition.
     */
    private void exitWithAnimation() {
        isExiting = true;
        if (imageLayout != null && pagerAdapter != null) {
            if (funcsBar != null) {
                funcsBar.setVisibility(View.GONE);
            }
            imageLayout.setBackgroundColor(Color.TRANSPARENT);
            final View currentView = pagerAdapter.viewAt(currentIndex);
            if (currentView != null) {
                final AnimatedImageView animatedView;
                if (currentView instanceof PhotoView) {
                    // Image pages are PhotoViews and are used directly as the animated view; video
                    // pages animate their thumbnail_image child instead.
                    animatedView = (AnimatedImageView) currentView;
                } else {
                    animatedView = currentView.findViewById(R.id.thumbnail_image);
                    animatedView.setVisibility(View.VISIBLE);
                    currentView.findViewById(R.id.video_view).setVisibility(View.GONE);
                    currentView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                    currentView.findViewById(R.id.iv_close).setVisibility(View.GONE);
                }
                if (albumLauncher != null) {
                    albumLauncher.setVisibility(View.GONE);
                }
                if (currentIndex == initialIndex) {
                    animatedView.playExitAnimation(new AnimatedImageView.ExitAnimationListener() {
                        @Override
                        public void onAnimationFinish() {
                            finish();
                        }
                    });
                    // Returning here skips the immediate finish below; the activity finishes in
                    // the animation callback.
                    return;
                }
            }
        }
        finish();
        overridePendingTransition(0, R.anim.gmacs_photo_exit);
    }

    /**
     * Writes a bitmap as PNG when it has an alpha channel and as JPEG otherwise, both at quality
     * 100. From Android 10, it inserts a MediaStore image row, compresses into that row's stream
     * and returns true once flushed; a null insert uri or an IOException falls through to false.
     * Earlier versions need external storage and a creatable directory; they write the file
     * directly and broadcast a media scan.
     */
    private boolean saveBitmap(Bitmap bitmap, String name)  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            if (bitmap.hasAlpha()) {
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".png");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            } else {
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
            }
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/WChat");
            Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri insertUri = contentResolver.insert(externalUri, contentValues);
            if (insertUri != null) {
                OutputStream outputStream = null;
                try {
                    outputStream = contentResolver.openOutputStream(insertUri);
                    if (bitmap.hasAlpha()) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                    if (outputStream != null) {
                        outputStream.flush();
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    CloseUtil.closeQuietly(outputStream);
                }
            }
        } else {
            if (bitmap == null) {
                return false;
            }
            File dir = new File(GmacsUiUtil.getSaveImageFileDirectory(this));
            // Returns false when external storage is unavailable or the directory cannot be
            // created.
            if (!(FileUtil.sdcardAvailable() && (dir.exists() || dir.mkdirs()))) {
                CloseUtil.closeQuietly((Closeable) null);
                return false;
            }
            OutputStream fos = null;
            try {
                File file;
                if (bitmap.hasAlpha()) {
                    file = new File(dir, name + ".png");
                    fos = new BufferedOutputStream(new FileOutputStream(file));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } else {
                    file = new File(dir, name + ".jpg");
                    fos = new BufferedOutputStream(new FileOutputStream(file));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                //通知相册更新
                Intent intent =
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                this.sendBroadcast(intent);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                CloseUtil.closeQuietly(fos);
            }
        }
        return false;
    }

    /**
     * Pager adapter over messages. viewCache holds the page view for each instantiated position,
     * so viewAt returns null for pages the pager has not built yet or has already destroyed.
     */
    private class MediaPagerAdapter extends PagerAdapter {
        private SparseArray<View> viewCache = new SparseArray<>();

        View viewAt(int index) {
            return viewCache.get(index);
        }

        /**
         * Releases the video download listener for every cached position; onDestroy calls it.
         */
        public void destroy() {
            for (int i = 0; i < viewCache.size(); i++) {
                releaseVideoAt(viewCache.keyAt(i));
            }
        }

        @Override
        public void destroyItem(ViewGroup container, final int position, Object object) {
            GLog.e("pos", String.valueOf(position) + "destroyed");
            releaseVideoAt(position);
            View view = (View) object;
            container.removeView(view);
            viewCache.remove(position);
            recycleViewTree(view);
        }

        /**
         * Unregisters the download listener only for videos that have no valid local file and a
         * non-empty network path, using the URL and buildDownloadKey.
         */
        private void releaseVideoAt(int position) {
            IMMessage msgContent = messages.get(position).getMsgContent();
            if (msgContent instanceof IMVideoMsg) {
                IMVideoMsg videoMsg = (IMVideoMsg) msgContent;
                String localPath = videoMsg.getLocalValidPath();
                String networkPath = videoMsg.getNetworkPath();
                if (TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(networkPath)) {
                    DownloadRequestManager.unRegisterListener(networkPath, buildDownloadKey(videoMsg));
                }
            }
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Builds a page according to content type. A text message quoting an image and a plain
         * image both become PhotoViews; the first gets the save-only long press and the second the
         * menu. A video becomes an inflated layout with thumbnail, progress, player and close
         * button. Any other content, including text without an image quote, returns null without
         * adding a view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Context context = container.getContext();
            final IMMessage msgContent = messages.get(position).getMsgContent();
            if(msgContent instanceof IMTextMsg){
                IMTextMsg textMsg = (IMTextMsg) msgContent;
                if(textMsg.imQuoteContent != null && textMsg.imQuoteContent.quotedShowType.equals("image")){
                    IMImageMsg imageMsg = (IMImageMsg) textMsg.imQuoteContent.quotedContent;
                    PhotoView view = createImageView(imageMsg, container, position, 200);
                    view.setOnLongClickListener(saveLongClickListener);
                    return view;

                }
            }else if (msgContent instanceof IMImageMsg) {
                PhotoView view = createImageView((IMImageMsg) msgContent, container, position, 200);
                view.setOnLongClickListener(menuLongClickListener);
                return view;
            } else if(msgContent instanceof IMVideoMsg) {
                final IMVideoMsg videoMsg = (IMVideoMsg) msgContent;
                LayoutInflater inflater = LayoutInflater.from(context);
                RelativeLayout view =
                        (RelativeLayout) inflater.inflate(R.layout.gmacs_item_media_video,
                                container, false);
                final WChatVideoView videoView = view.findViewById(R.id.video_view);
                videoView.setLongClickListener(menuLongClickListener);
                isMute = getIntent().getBooleanExtra("isMute", false);
                final AnimatedImageView thumbnail = view.findViewById(R.id.thumbnail_image);
                final ProgressView progressView = view.findViewById(R.id.progress_view);
                // On the very first load of the initial page, the progress view is hidden so the
                // enter animation shows only the thumbnail; playback then starts from
                // onLoadingSucceed.
                if (isFirstLoad && position == initialIndex) {
                    progressView.setVisibility(View.GONE);
                }
                // Progress-view taps: with a local file, play it. With only a URL, state 0 starts
                // downloadAndPlay, and any other state pauses the download and returns to 0.
                // downloadAndPlay sets state 1 while a download runs.
                progressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String localPath = videoMsg.getLocalValidPath();
                        String networkPath = videoMsg.getNetworkPath();
                        if (!TextUtils.isEmpty(localPath)) {
                            // 播放本地视频
                            progressView.setState(0);
                            progressView.setVisibility(View.GONE);
                            videoView.startPlaying(localPath, true, isMute);
                        } else if(!TextUtils.isEmpty(networkPath)) {
                            // 播放网络视频
                            if (progressView.getState() == 0) {
                                downloadAndPlay(videoMsg, progressView, videoView, position);
                            } else {
                                progressView.setState(0);
                                DownloadRequestManager.pause(networkPath, buildDownloadKey(videoMsg));
                            }
                        } else {
                            GLog.e(TAG, "本地路径不存在，远程url也不存在");
                        }
                    }
                });
                // Only the initial page gets the source thumbnail's size, position and clip from
                // the intent, with a 200 ms duration, so enter and exit can animate between that
                // thumbnail and full screen.
                if (position == initialIndex) {
                    Intent intent = getIntent();
                    int width = intent.getIntExtra("width", 0);
                    int height = intent.getIntExtra("height", 0);
                    int x = intent.getIntExtra("x", 0);
                    int y = intent.getIntExtra("y", 0);
                    RectF overClip = intent.getParcelableExtra("overClip");
                    thumbnail.setOverClip(overClip);
                    thumbnail.setAnimateParam(new AnimateParam(width, height, x, y, 200,
                            isFirstLoad));
                }
                // get the width and the height of the thumbnail
                float width = videoMsg.getThumbnailWidth();
                float height = videoMsg.getThumbnailHeight();
                // originWidth and originHeight are the thumbnail scaled into the chat-bubble
                // bounds. They size the view and, when there is no local thumbnail, the
                // fullScreenUrl request; lowerResUrl is scaled to the screen instead. A local
                // thumbnail path serves as both URLs.
                int[] size = ImageUtil.getScaleSize(width, height, IMVideoMsgView.maxThumbnailWidth,
                        IMVideoMsgView.maxThumbnailHeight, IMVideoMsgView.minThumbnailSize, IMVideoMsgView.minThumbnailSize);
                final int originWidth = size[0];
                final int originHeight = size[1];
                String fullScreenUrl;
                String lowerResUrl;

                String localFullScreenPath = videoMsg.getThumbnailLocalUrl();//全屏
                if (!TextUtils.isEmpty(localFullScreenPath)) {
                    fullScreenUrl = localFullScreenPath;
                    lowerResUrl = localFullScreenPath;
                } else {
                    width = videoMsg.getThumbnailWidth();
                    height = videoMsg.getThumbnailHeight();
                    size = ImageUtil.getScaleSize(width, height, UIKitEnvi.screenWidth,
                            UIKitEnvi.screenHeight, IMVideoMsgView.minThumbnailSize, IMVideoMsgView.minThumbnailSize);
                    lowerResUrl = ImageUtil.makeUpUrl(videoMsg.getThumbnailUrl(), size[1], size[0]);
                    fullScreenUrl = ImageUtil.makeUpUrl(videoMsg.getThumbnailUrl(), originHeight, originWidth);
                }
                // Thumbnail load failure. On the initial page's first load, the background turns
                // black. Then a URL-only video either resumes a download already in progress or
                // shows an idle progress button, while a video with a local file or no URL closes
                // the viewer. On other pages, a download in progress just switches the progress
                // view to state 1.
                thumbnail.setOnImageLoadListener(new AnimatedImageView.OnImageLoadListener() {
                    @Override
                    public void onLoadingFailed() {
                        if (position == initialIndex && isFirstLoad) {
                            imageLayout.setBackgroundColor(Color.BLACK);
                            // 播放网络视频
                            String localPath = videoMsg.getLocalValidPath();
                            String networkPath = videoMsg.getNetworkPath();
                            if (TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(networkPath)) {
                                if (DownloadRequestManager.getDownloadState(networkPath, buildDownloadKey(videoMsg)) == DownloadState.loading) {
                                    downloadAndPlay(videoMsg, progressView, videoView, position);
                                } else {
                                    progressView.setVisibility(View.VISIBLE);
                                    progressView.setState(0);
                                }
                            } else {
                                finish();
                            }
                        } else {
                            String localPath = videoMsg.getLocalValidPath();
                            String networkPath = videoMsg.getNetworkPath();
                            if (TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(networkPath)  && DownloadRequestManager.getDownloadState(networkPath, buildDownloadKey(videoMsg)) == DownloadState.loading) {
                                progressView.setState(1);
                            }
                        }
                    }

                    // Thumbnail loaded. On the initial page's first load, the background turns
                    // black, isFirstLoad is cleared and the video starts at once, from the local
                    // file or through downloadAndPlay. On other pages, a URL-only video resumes a
                    // running download or offers an idle progress button.
                    @Override public void onLoadingSucceed() {
                        if (position == initialIndex && isFirstLoad) {
                            imageLayout.setBackgroundColor(Color.BLACK);
                            if (albumLauncher != null) {
                                Message initialMsg = messages.get(initialIndex);
                                if ((initialMsg.getMsgContent() instanceof IMImageMsg)) {
                                    albumLauncher.setVisibility(View.VISIBLE);
                                }
                            }
                            isFirstLoad = false;
                            // 播放本地视频
                            final String localPath = videoMsg.getLocalValidPath();
                            if (TextUtils.isEmpty(localPath)) {
                                downloadAndPlay(videoMsg, progressView, videoView, position);
                            } else {
                                progressView.setState(0);
                                progressView.setVisibility(View.GONE);
                                videoView.startPlaying(localPath, true, isMute);
                            }
                        } else {
                            String localPath = videoMsg.getLocalValidPath();
                            String networkPath = videoMsg.getNetworkPath();
                            if (TextUtils.isEmpty(localPath) && !TextUtils.isEmpty(networkPath)) {
                                // 播放网络视频
                                if (DownloadRequestManager.getDownloadState(networkPath, buildDownloadKey(videoMsg)) == DownloadState.loading) {
                                    downloadAndPlay(videoMsg, progressView, videoView, position);
                                } else {
                                    progressView.setVisibility(View.VISIBLE);
                                    progressView.setState(0);
                                }
                            }
                        }
                    }
                });
                thumbnail.setOnLongClickListener(menuLongClickListener);

                thumbnail.setImageUrl(originWidth, originHeight, fullScreenUrl, lowerResUrl);
                final ImageView close = view.findViewById(R.id.iv_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitWithAnimation();
                    }
                });
                // Tapping the thumbnail toggles the close button, and the album launcher along
                // with it, based on the close button's current visibility.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (close.getVisibility() == View.VISIBLE) {
                            close.setVisibility(View.GONE);
                            if (albumLauncher != null) {
                                albumLauncher.setVisibility(View.GONE);
                            }
                        } else {
                            close.setVisibility(View.VISIBLE);
                            if (albumLauncher != null) {
                                albumLauncher.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                // The player swaps itself and the thumbnail through these callbacks. showCover is
                // skipped while finishing, so the views set up by exitWithAnimation are not
                // changed back.
                videoView.setCoverListener(new WChatVideoView.CoverListener() {
                    @Override
                    public void showCover() {
                        if (!isFinishing()) {
                            thumbnail.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void hideCover() {
                        thumbnail.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                        close.setVisibility(View.GONE);
                        videoView.setVisibility(View.VISIBLE);
                    }
                });
                // Sets the close button's visibility opposite to isShowBar as it reads at the
                // moment of the click.
                videoView.addOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (videoView.isShowBar()) {
                            close.setVisibility(View.GONE);
                        } else {
                            close.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Video pages are cached and attached here; image pages get both steps inside
                // createImageView.
                viewCache.put(position, view);
                container.addView(view);
                return view;
            }

            return null;
        }

        /**
         * Walks the tree depth first and clears each background drawable's callback, which drops
         * the drawable's link back to its view. Each group is emptied after its children are
         * handled.
         */
        private void recycleViewTree(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleViewTree(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }

        /**
         * Inflates a PhotoView page. On the initial page it applies the intent's animation extras.
         * While isFirstLoad is true it also listens for the load: success clears the flag, turns
         * the background black and shows the launcher for an image outside single-message mode,
         * while failure finishes the viewer. Sizes and URLs follow the same bubble-size and
         * screen-size split as video thumbnails.
         */
        private PhotoView createImageView(IMImageMsg imageMsg, ViewGroup container, int position, int animationDuration) {
            PhotoView view =
                    (PhotoView) LayoutInflater.from(container.getContext()).inflate(R.layout.gmacs_item_media_image,
                            container, false);
            view.setOnPhotoTapListener(photoTapListener);
            view.setOnViewTapListener(viewTapListener);
            if (position == initialIndex) {
                Intent intent = getIntent();
                int width = intent.getIntExtra("width", 0);
                int height  = intent.getIntExtra("height", 0);
                int x = intent.getIntExtra("x", 0);
                int y = intent.getIntExtra("y", 0);
                RectF overClip = intent.getParcelableExtra("overClip");
                view.setOverClip(overClip);
                view.setAnimateParam(new AnimateParam(width, height, x, y, animationDuration, isFirstLoad));
                if (isFirstLoad) {
                    view.setOnImageLoadListener(new AnimatedImageView.OnImageLoadListener() {
                        @Override public void onLoadingSucceed() {
                            isFirstLoad = false;
                            imageLayout.setBackgroundColor(Color.BLACK);
                            if (albumLauncher != null) {
                                Message initialMsg = messages.get(initialIndex);
                                if ((initialMsg.getMsgContent() instanceof IMImageMsg) && !specificOnly) {
                                    albumLauncher.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        @Override public void onLoadingFailed() {
                            finish();
                        }
                    });
                }
            }
            float width = imageMsg.getWidth();
            float height = imageMsg.getHeight();
            int[] size = ImageUtil.getScaleSize(width, height, IMImageMsgView.picWidth,
                    IMImageMsgView.picHeight, IMImageMsgView.picMinSize, IMImageMsgView.picMinSize);
            final int originWidth = size[0];
            final int originHeight = size[1];
            String fullScreenUrl;
            String lowerResUrl;
            String localFullScreenPath = imageMsg.getLocalPath();//全屏
            if (!TextUtils.isEmpty(localFullScreenPath)) {
                fullScreenUrl = localFullScreenPath;
                lowerResUrl = localFullScreenPath;
            } else {
                String url = imageMsg.getNetworkPath();
                width = imageMsg.getWidth();
                height = imageMsg.getHeight();
                size = ImageUtil.getScaleSize(width, height, UIKitEnvi.screenWidth,
                        UIKitEnvi.screenHeight, IMImageMsgView.picMinSize, IMImageMsgView.picMinSize);
                lowerResUrl = ImageUtil.makeUpUrl(url, size[1], size[0]);
                fullScreenUrl = ImageUtil.makeUpUrl(url, originHeight, originWidth);
            }
            view.setImageUrl(originWidth, originHeight, fullScreenUrl, lowerResUrl);
            container.addView(view);
            viewCache.put(position, view);
            return view;
        }
    }

    /**
     * Starts or resumes a video download and plays it when done, first setting the progress view
     * to state 1. When DownloadRequestManager has no state for this URL and key, the server's
     * checkFile must succeed before a FileRequest starts. Its result is posted to the progress
     * view's thread; a failure resets the state and shows a dialog with the description, but only
     * if the page is still current. Any existing state skips the check and starts directly.
     */
    private void downloadAndPlay(final IMVideoMsg videoMsg, final ProgressView progressView, final WChatVideoView videoView, final int position) {
        GLog.d(TAG, "downloadAndPlay" + videoMsg);
        if (null == videoMsg) {
            return;
        }
        final String networkPath = videoMsg.getNetworkPath();
        if (!TextUtils.isEmpty(networkPath)) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setState(1);

            if (DownloadRequestManager.getDownloadState(networkPath, buildDownloadKey(videoMsg)) == null) {
                WChatClient.at(clientIndex).getBusinessManager()
                        .checkFile(videoMsg.getWosFileName(), String.valueOf(videoMsg.message.mReceiverInfo.mUserSource), networkPath,
                                new ClientManager.CallBack() {
                                    @Override
                                    public void done(final int errorCode, final String desc) {
                                        GLog.i(TAG, "checkFile errorCode: " + errorCode + " errorMessage: " + desc);
                                        progressView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (errorCode != 0) {
                                                    progressView.setState(0);
                                                    if (currentIndex == position) {
                                                        final GmacsDialog.Builder builder = new GmacsDialog.Builder(GmacsMediaActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW);
                                                        View view = LayoutInflater.from(GmacsMediaActivity.this).inflate(R.layout.gmacs_dialog_album_video, null);
                                                        TextView message = (TextView) view.findViewById(R.id.message);
                                                        message.setText(desc);
                                                        view.findViewById(R.id.neu_btn).setOnClickListener(new View.OnClickListener() {
                                                            @Override public void onClick(View v) {
                                                                builder.cancel();
                                                            }
                                                        });
                                                        builder.initDialog(view).setCancelable(false);
                                                        // The dialog is 72% of the screen width, rounded;
                                                        // for example, a 1080 px screen gives 777.6, so the
                                                        // dialog is 778 px wide.
                                                        builder.create().setLayout(Math.round(UIKitEnvi.screenWidth * 0.72f), ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        builder.show();
                                                    }
                                                } else {
                                                    FileRequest fileRequest = new FileRequest(networkPath, buildDownloadKey(videoMsg), null);
                                                    startVideoDownload(progressView, position, videoView, fileRequest);
                                                }
                                            }
                                        });
                                    }
                                });
            } else {
                FileRequest fileRequest = new FileRequest(networkPath, buildDownloadKey(videoMsg), null);
                startVideoDownload(progressView, position, videoView, fileRequest);
            }
        }
    }

    /**
     * Progress is reported as a fraction from 0 to 1; for example, 2,500,000 of 10,000,000 bytes
     * gives 0.25. A 404 shows the expired-video dialog only if this page is still current, other
     * codes show a toast, and both reset the progress view. On success, playback starts only when
     * the page is still current and the viewer is not exiting; otherwise the button is just reset
     * to state 0.
     */
    private void startVideoDownload(final ProgressView progressView, final int position, final WChatVideoView videoView, @NonNull FileRequest fileRequest) {
        DownloadRequestManager.start(fileRequest, new ResponseListener<String>() {
            @Override
            public void onDownloading(long totalLength, long currentLength) {
                GLog.d(TAG, "onDownloading:currentLength:" + currentLength + ", totalLength:" + totalLength);
                progressView.smoothToPercent(currentLength * 1.0f / totalLength,null);
            }

            @Override
            public void onError(int errorCode) {
                GLog.d(TAG, "onError:" + errorCode);
                if (errorCode == 404) {
                    if (currentIndex == position) {
                        final GmacsDialog.Builder builder = new GmacsDialog.Builder(GmacsMediaActivity.this, GmacsDialog.Builder.MODE_CUSTOM_VIEW);
                        View view =
                                LayoutInflater.from(GmacsMediaActivity.this).inflate(R.layout.gmacs_dialog_album_video, null);
                        TextView message = (TextView) view.findViewById(R.id.message);
                        message.setText(R.string.video_expired);
                        view.findViewById(R.id.neu_btn).setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                builder.cancel();
                            }
                        });
                        builder.initDialog(view).setCancelable(false);
                        builder.create().setLayout(Math.round(UIKitEnvi.screenWidth * 0.72f), ViewGroup.LayoutParams.WRAP_CONTENT);
                        builder.show();
                    }
                } else {
                    ToastUtil.showToast("下载失败:" + errorCode);
                }
                progressView.setState(0);
            }

            @Override
            public void onSuccess(String filePath) {
                GLog.d(TAG, "onSuccess:" + filePath);
                progressView.setState(0);
                if (currentIndex == position && !isExiting) {
                    progressView.setVisibility(View.GONE);
                    videoView.startPlaying(filePath, true, isMute);
                }
            }
        });
    }

    /**
     * Identifies a message's download by the talk's other user and the local id, in the form
     * source_localId_userId; for example, source 2, local id 1234 and user u9 give 2_1234_u9. The
     * same key goes to start, pause, state lookup and listener removal, so they all refer to one
     * download.
     */
    private String buildDownloadKey(IMMessage content) {
        final Message.MessageUserInfo userInfo = content.message.getTalkOtherUserInfo();
        return userInfo.mUserSource + "_" + content.message.mLocalId + "_" + userInfo.mUserId;
    }

    /**
     * Loads the image's network URL into a target that discards the bitmap, so the only effect is
     * filling Glide's caches before a save or forward. Content that is not an image is ignored.
     */
    private void preloadImage(IMMessage msgContent) {
        if (msgContent instanceof IMImageMsg) {
            Glide.with(GmacsMediaActivity.this)
                    .asBitmap()
                    .load(((IMImageMsg)msgContent).getNetworkPath())
                    .into(new CustomTarget<Bitmap>() {
                        @Override public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // do nothing
                        }

                        @Override public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Runs on the IO executor because downloadFilePath blocks until Glide has the file. From
     * Android 10, a MediaStore image row named with the URL's MD5 plus .gif is inserted and the
     * downloaded file is streamed into it. Earlier versions skip the work when that gif already
     * exists in the save directory, and otherwise copy the file there.
     */
    private void saveGifFromUrl(final String targetUrl) {
        ExecutorUtil.getIOExecutor().execute(new Runnable() {
            @Override public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver contentResolver = getApplicationContext().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, StringUtil.MD5(targetUrl) + ".gif");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/WChat");
                    Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    Uri insertUri = contentResolver.insert(externalUri, contentValues);
                    if (insertUri != null) {
                        OutputStream outputStream = null;
                        try {
                            outputStream = contentResolver.openOutputStream(insertUri);
                            // When the download fails the path is null, so copyFileToStream
                            // returns false and the failure toast follows.
                            String downloadFilePath = downloadFilePath(targetUrl, getApplicationContext());
                            boolean b = copyFileToStream(downloadFilePath, outputStream);
                            if (b) {
                                ToastUtil.showToast(getResources().getString(R.string.picture_save_ok_q));
                            } else {
                                ToastUtil.showToast(R.string.save_failed);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ToastUtil.showToast(R.string.save_failed);
                        } finally {
                            CloseUtil.closeQuietly(outputStream);
                        }
                    }
                } else {
                    String name = StringUtil.MD5(targetUrl);
                    File image = new File(GmacsUiUtil.getSaveImageFileDirectory(GmacsMediaActivity.this), name + ".gif");
                    if (image.exists()) {
                        ToastUtil.showToast(getResources().getString(R.string.picture_already_exists, "WChat"));
                    } else {
                        String filePath = downloadFilePath(targetUrl, getApplicationContext());
                        copyGifToAlbum(filePath, StringUtil.MD5(targetUrl));
                    }
                }
            }
        });
    }

    /**
     * Asks Glide for the original, unresized file and blocks on get() until it is in Glide's disk
     * cache, then returns its absolute path. Interruption or a failed load shows the failure toast
     * and returns null. The blocking get is why every caller runs on the IO executor.
     */
    private String downloadFilePath(String url, Context context) {
        FutureTarget<File> target = Glide.with(context).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        String path = null;
        try {
            path = target.get().getAbsolutePath();
        } catch (InterruptedException | ExecutionException e1) {
            e1.printStackTrace();
            ToastUtil.showToast(R.string.save_failed);
        }
        return path;
    }

    /**
     * Copies a downloaded gif into the pre-Android-10 save directory as name.gif. Nothing happens,
     * and no toast appears, when external storage is unavailable, the directory cannot be made, or
     * the source file is missing. Any exception during the copy, including one from a null source
     * path, shows the failure toast.
     */
    private void copyGifToAlbum(String filePath, String name) {
        try {
            File dir = new File(GmacsUiUtil.getSaveImageFileDirectory(this));
            if (FileUtil.sdcardAvailable() && (dir.exists() || dir.mkdirs())) {
                File image = new File(dir, name + ".gif");
                File file = new File(filePath);
                if (!file.exists()) {
                    return;
                }
                InputStream inStream = new FileInputStream(filePath);
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(image);
                    byte[] buffer = new byte[1444];
                    int bytesum = 0;
                    int byteread = 0;
                    // Copies chunk by chunk until read returns -1; bytesum is only a running total
                    // printed to standard output.
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread;
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                    inStream.close();
                    fs.close();
                } finally {
                    CloseUtil.closeQuietly(inStream);
                    CloseUtil.closeQuietly(fs);
                }
                ToastUtil.showToast(getResources().getString(R.string.picture_save_ok, "WChat"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(R.string.save_failed);
        }
    }

    /**
     * Streams a file into a stream the caller owns and reports success. A missing file or any
     * exception, including one from a null path, returns false. The output stream is not closed
     * here; each caller's finally block closes it.
     */
    private boolean copyFileToStream(String filePath, OutputStream outputStream) {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            InputStream inStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1444];
            int byteread;
            while ((byteread = inStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteread);
            }
            inStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
