/*
 * An AnimatedImageView that hands zoom, pan and tap handling to a PhotoViewAttacher created in its
 * constructor. The view itself only forwards listeners and the scale query, and tells the attacher
 * to recompute whenever a new image is set.
 */
package com.android.gmacs.photo.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.gmacs.album.view.AnimatedImageView;

/**
 * A picture of the viewers that can be zoomed and panned (see PhotoViewAttacher).
 */
public class PhotoView extends AnimatedImageView {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All three constructors end here, so each instance gets exactly one attacher, created
        // after the superclass constructor returns.
        attacher = new PhotoViewAttacher(this);
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        attacher.setOnPhotoTapListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    public float getScale() {
        return attacher.getScale();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can set a drawable from XML before attacher is assigned, so the
        // null check skips the update in that case.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Same guard as setImageDrawable, for bitmaps set before the attacher exists.
        if (attacher != null) {
            attacher.update();
        }
    }
}
