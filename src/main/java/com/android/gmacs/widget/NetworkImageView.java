/*
 * Wraps the kit's ImageLoader for one view. Each setImageUrl or setImageUrls first cancels the
 * request this view still holds, then starts a new one and keeps its container. A single url goes
 * through ImageListener. Several urls go through MultiImageListener with a MultiImageComposer that
 * joins them into one bitmap. The decode size comes from setViewWidth or setViewHeight, else the
 * laid-out size, else positive layout params.
 */
package com.android.gmacs.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;
import com.android.gmacs.utils.MultiImageComposer;

/**
 * An ImageView that loads its picture from a url (or a local path) through the chat kit's image
 * loader, showing the default image until it arrives and the error image when it fails. Several
 * urls (setImageUrls, a group's members) are composed into one picture.
 */
public class NetworkImageView extends AppCompatImageView {

    /**
     * Size in pixels that avatar and thumbnail urls ask the image server for.
     */
    public static final int IMG_RESIZE = 200;

    private String url;
    private String[] urls;
    private int defaultImageId;
    private int errorImageId;
    private int viewWidth;
    private int viewHeight;
    /**
     * At most one of the two containers is held at a time, and cancel clears both.
     */
    private ImageLoader.ImageContainer imageContainer;
    private ImageLoader.MultiImageContainer multiImageContainer;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NetworkImageView setDefaultImageResId(int defaultImage) {
        defaultImageId = defaultImage;
        return this;
    }

    public NetworkImageView setErrorImageResId(int errorImage) {
        errorImageId = errorImage;
        return this;
    }

    /**
     * The size the picture is decoded to, when the view is not laid out yet.
     */
    public NetworkImageView setViewWidth(int width) {
        viewWidth = width;
        return this;
    }

    public NetworkImageView setViewHeight(int height) {
        viewHeight = height;
        return this;
    }

    public String getImageUrl() {
        return url;
    }

    public void setImageUrl(String url) {
        // The previous request is dropped before the url changes, so a reused list item starts
        // fresh.
        cancel();
        this.url = url;
        this.urls = null;
        if (TextUtils.isEmpty(url)) {
            // An empty or null url shows the default picture and starts no request.
            showDefault();
            return;
        }
        imageContainer = RequestManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageId != 0) {
                    setImageResource(errorImageId);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response without a bitmap shows the default while loading goes on.
                // A later response without a bitmap leaves the view as it is.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                } else if (isImmediate) {
                    showDefault();
                }
            }
        }, width(), height(), getScaleType(), 0, 0);
    }

    public void setImageUrls(String[] urls) {
        // Zero or one url goes down the single-url path, so the composer is used only for two or
        // more.
        if (urls == null || urls.length == 0) {
            setImageUrl(null);
            return;
        }
        if (urls.length == 1) {
            setImageUrl(urls[0]);
            return;
        }
        cancel();
        this.url = null;
        this.urls = urls;
        // Unlike the single path, an unknown size becomes 200 px, so the composer always gets a
        // positive size.
        int width = width() > 0 ? width() : IMG_RESIZE;
        int height = height() > 0 ? height() : IMG_RESIZE;
        multiImageContainer = RequestManager.getInstance().getImageLoader().get(urls, new ImageLoader.MultiImageListener() {
            @Override
            public void onResponse(ImageLoader.MultiImageContainer response, boolean isImmediate) {
                if (response != null && response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                } else if (isImmediate) {
                    showDefault();
                }
            }
        }, new MultiImageComposer(width, height, true), width, height, ScaleType.CENTER_CROP, 0, 0);
    }

    private void showDefault() {
        if (defaultImageId != 0) {
            setImageResource(defaultImageId);
        } else {
            // With no default resource the old bitmap is cleared, so a reused view does not keep
            // an earlier picture.
            setImageBitmap(null);
        }
    }

    private int width() {
        if (viewWidth > 0) {
            return viewWidth;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // Order of choice: explicit setViewWidth, then the measured width, then a positive layout
        // width. MATCH_PARENT and WRAP_CONTENT are negative, so they give 0.
        return getWidth() > 0 ? getWidth() : (params != null && params.width > 0 ? params.width : 0);
    }

    private int height() {
        if (viewHeight > 0) {
            return viewHeight;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        return getHeight() > 0 ? getHeight() : (params != null && params.height > 0 ? params.height : 0);
    }

    private void cancel() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
        if (multiImageContainer != null) {
            multiImageContainer.cancelRequest();
            multiImageContainer = null;
        }
    }
}
