/*
 * An ImageView that animates a picture between a source rectangle on screen (AnimateParam x, y,
 * width, height) and its own full bounds, to open and close an image preview. setImageUrl loads a
 * thumbnail through the downloader's ImageLoader. When animateParam asks for it, the enter
 * animation plays and Glide then loads the second URL with the thumbnail as placeholder. Each
 * animation pairs an AnimatorSet of scale and translation with a clip rectangle: AnimBuilder
 * stores it in an Anim, and onDraw interpolates it frame by frame, invalidating until the duration
 * has passed. playExitAnimation moves the view back to the source rectangle and calls its listener
 * at the end.
 */
package com.android.gmacs.album.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.gmacs.downloader.oneshot.RequestManager;
import com.android.gmacs.downloader.oneshot.VolleyError;
import com.android.gmacs.downloader.oneshot.image.ImageLoader;
import com.bumptech.glide.Glide;

public class AnimatedImageView extends AppCompatImageView {
    public interface ExitAnimationListener {
        void onAnimationFinish();
    }

    /**
     * onLoadingSucceed fires after the enter animation ends or after the thumbnail is set
     * directly; onLoadingFailed fires when the ImageLoader request errors.
     */
    interface OnImageLoadListener {
        void onLoadingSucceed();

        void onLoadingFailed();
    }

    /**
     * When null, no enter animation is played and playExitAnimation finishes at once.
     */
    protected AnimateParam animateParam;
    /**
     * Current clip in view coordinates; it is kept after an animation ends, and the next animation
     * starts from it.
     */
    private RectF animatedRect;
    private ImageLoader.ImageContainer imageContainer;
    /**
     * Non-null only while a clip animation is running; onDraw clears it once the duration has
     * passed.
     */
    private Anim anim;
    /**
     * Fractions of the displayed image size added as insets to the clip edges, e.g. left 0.1 with
     * a 500 px wide image moves the left edge 50 px inward.
     */
    private RectF overClip;
    OnImageLoadListener loadListener;

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs animateParam set and the view laid out, since the fitted size and screen position come
     * from getWidth, getHeight and getLocationOnScreen.
     */
    protected void playEnterAnimation(final Bitmap image, final String url) {
        final int sX, sY;
        int sW, sH;

        sW = animateParam.width;
        sH = animateParam.height;
        sX = animateParam.x;
        sY = animateParam.y;

        final long duration = animateParam.duration;
        final int bitmapW, bitmapH;

        // Fits the bitmap inside the view, comparing aspect ratios by cross-multiplying; e.g. a
        // 1000x2000 image in a 1080x1920 view gives 2,160,000 >= 1,920,000, so bitmapH = 1920 and
        // bitmapW = round(0.5 * 1920) = 960.
        if (image.getHeight() * getWidth() >= image.getWidth() * getHeight()) {
            bitmapH = getHeight();
            bitmapW = Math.round(image.getWidth() * 1.0f / image.getHeight() * getHeight());
        } else {
            bitmapW = getWidth();
            bitmapH = Math.round(image.getHeight() * 1.0f / image.getWidth() * getWidth());
        }

        // Scale that maps the fitted image onto the source rectangle; a 240x240 source with the
        // 960x1920 image above gives scaleX 0.25 and scaleY 0.125.
        final float scaleX = sW * 1.0f / bitmapW;
        final float scaleY = sH * 1.0f / bitmapH;

        ObjectAnimator animationScaleX, animationScaleY;

        // Landscape images with scaleX < scaleY start at scaleY on both axes; portrait ones start
        // at scaleX and scaleY separately; otherwise both axes start at scaleX, and the clip
        // rectangle trims the overflow (0.25 and 0.125 above start both at 0.25). A zero scale,
        // from a zero source width, becomes 0.1.
        if (scaleX < scaleY) {
            if (bitmapH < bitmapW) {
                animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleY, 1.0f);
                animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleY, 1.0f);
            } else {
                animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleX == 0.0f ? 0.1f : scaleX, 1.0f);
                animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleY, 1.0f);
            }
        } else {
            animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleX == 0.0f ? 0.1f : scaleX, 1.0f);
            animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleX == 0.0f ? 0.1f : scaleX, 1.0f);
        }

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Starts with the view's centre on the source rectangle's centre, measured from the view's
        // position on screen; e.g. source x 80, width 240, view width 1080 at screen x 0 gives 200
        // - 540 = -340.
        final ObjectAnimator transX = ObjectAnimator.ofFloat(this, "translationX", sX + sW / 2.0f - getWidth() / 2.0f - location[0], 0);
        final ObjectAnimator transY = ObjectAnimator.ofFloat(this, "translationY", sY + sH / 2.0f - getHeight() / 2.0f - location[1], 0);

        final AnimatorSet animatorSet = new AnimatorSet();
        final Interpolator interpolator = new DecelerateInterpolator();
        animatorSet.play(animationScaleX).with(animationScaleY).with(transX).with(transY);
        animatorSet.setDuration(duration).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The clip animation starts with the transform and uses the same duration and
                // interpolator, so the visible part of the image follows the source rectangle.
                setImageBitmap(image);
                RectF s = computeTargetRect(bitmapW, bitmapH, scaleX, scaleY, sW, sH);
                new AnimBuilder().setStartAndBounds(s, new RectF(0, 0, getWidth(), getHeight()))
                        .setDuration(duration).setInterpolator(interpolator).start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Swaps in the full image via Glide, keeping the thumbnail as placeholder so
                // nothing blanks while it loads.
                loadImageWithPlaceholder(url, image);
                if (loadListener != null) {
                    loadListener.onLoadingSucceed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.setInterpolator(interpolator);
        animatorSet.start();
    }

    @NonNull
    private RectF computeTargetRect(int bitmapW, int bitmapH, float scaleX, float scaleY, int sW, int sH) {
        float x1 = (getWidth() - bitmapW) / 2.0f;
        float y1 = (getHeight() - bitmapH) / 2.0f;
        float x2 = (getWidth() - bitmapW) / 2.0f;
        float y2 = (getHeight() - bitmapH) / 2.0f;
        float w = bitmapW;
        float h = bitmapH;

        if (Math.abs(scaleX - scaleY) > 0.001) {
            if (scaleX < scaleY) {
                float oldW = w;
                w = sW / scaleY;
                x1 += (oldW - w) / 2.0f;
                x2 += (oldW - w) / 2.0f;
            } else if (scaleY < scaleX) {
                float oldH = h;
                h = sH / scaleX;
                y1 += (oldH - h) / 2.0f;
                y2 += (oldH - h) / 2.0f;
            }
        }

        if (overClip != null) {
            x1 += overClip.left * w;
            y1 += overClip.top * h;
            x2 += overClip.right * w;
            y2 += overClip.bottom * h;
        }

        // x2 and y2 are insets from the right and bottom, so they are subtracted from the view
        // size.
        return new RectF(x1, y1, getWidth() - x2, getHeight() - y2);
    }

    private void loadImageWithPlaceholder(String url, final Bitmap thumb) {
        // Uses the application context, so Glide ties the request to the application rather than
        // to the screen.
        Glide.with(getContext().getApplicationContext()).load(url).placeholder(new BitmapDrawable(thumb)).into(this);
    }

    private void loadImage(String url) {
        Glide.with(getContext().getApplicationContext()).load(url).into(this);
    }

    /**
     * Target-only animators run from the view's current scale and translation, so the exit starts
     * wherever the view is now. Sizes come from the drawable's intrinsic size. With no param or no
     * drawable the listener is called at once, and there it must be non-null.
     */
    protected void playExitAnimation(final ExitAnimationListener exitListener) {
        Drawable image = getDrawable();
        if (animateParam == null || image == null) {
            exitListener.onAnimationFinish();
            return;
        }

        int sX, sY;
        int sW, sH;

        sW = animateParam.width;
        sH = animateParam.height;
        sX = animateParam.x;
        sY = animateParam.y;

        final long duration = animateParam.duration;

        final int bitmapW, bitmapH;
        /**
         * 计算图片的宽高, 按照ImageView的缩放规则计算
         */
        if (image.getIntrinsicHeight() * getWidth() >= image.getIntrinsicWidth() * getHeight()) {
            bitmapW = Math.round(image.getIntrinsicWidth() * 1.0f / image.getIntrinsicHeight() * getHeight());
            bitmapH = getHeight();
        } else {
            bitmapW = getWidth();
            bitmapH = Math.round(image.getIntrinsicHeight() * 1.0f / image.getIntrinsicWidth() * getWidth());
        }
        /**
         * 计算图片缩放到想要的大小, 需要的缩放参数, 根据缩放后的大小和总的大小进行计算
         */
        final float scaleX = sW * 1.0f / bitmapW;
        final float scaleY = sH * 1.0f / bitmapH;

        ObjectAnimator animationScaleX, animationScaleY;

        if (scaleX < scaleY) {
            if (bitmapH < bitmapW) {
                animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleY);
                animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleY);
            } else {
                animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleX);
                animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleY);
            }
        } else {
            animationScaleX = ObjectAnimator.ofFloat(this, "scaleX", scaleX);
            animationScaleY = ObjectAnimator.ofFloat(this, "scaleY", scaleX);
        }

        int[] location = new int[2];
        getLocationOnScreen(location);
        // Same centring rule as the enter start value, used here as the end value.
        final ObjectAnimator transX = ObjectAnimator.ofFloat(this, "translationX", sX + (sW - getWidth()) / 2.0f - location[0]);
        final ObjectAnimator transY = ObjectAnimator.ofFloat(this, "translationY", sY + (sH - getHeight()) / 2.0f - location[1]);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animationScaleX).with(animationScaleY).with(transX).with(transY);
        animatorSet.setDuration(duration).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                RectF s = computeTargetRect(bitmapW, bitmapH, scaleX, scaleY, sW, sH);
                // With only an end rectangle, the clip starts from the current animatedRect or, if
                // none exists, from the full view bounds.
                new AnimBuilder()
                        .setEndRect(s)
                        .setDuration(duration)
                        .setInterpolator(new AccelerateInterpolator())
                        .start();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (exitListener != null) {
                    exitListener.onAnimationFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending thumbnail request so its response is not applied to a detached view.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**
         * 如果动画 对象存在
         * 判断时间是否小于动画 此时的时间,比较消耗从动画开始到现在的时间
         *
         */
        if (anim != null) {
            // Progress is read from the clock on each draw rather than from an animator, so onDraw
            // advances the clip and invalidate keeps frames coming.
            long currentTime = SystemClock.uptimeMillis();
            long timeInterval = currentTime - anim.startTime;

            boolean isLast = timeInterval > anim.duration;
            // Clamping makes the last frame land exactly on toRect before the animation is
            // cleared.
            timeInterval = Math.min(timeInterval, anim.duration);

            if (anim.fromRect != null && anim.toRect != null) {
                float ratio = anim.interpolator.getInterpolation((timeInterval * 1.0f) / anim.duration);

                // Each edge is interpolated linearly by the interpolated ratio; e.g. left going
                // from 60 to 0 at ratio 0.5 gives 30.
                float left = (anim.toRect.left - anim.fromRect.left) * ratio + anim.fromRect.left;
                float right = (anim.toRect.right - anim.fromRect.right) * ratio + anim.fromRect.right;
                float top = (anim.toRect.top - anim.fromRect.top) * ratio + anim.fromRect.top;
                float bottom = (anim.toRect.bottom - anim.fromRect.bottom) * ratio + anim.fromRect.bottom;

                if (animatedRect == null) {
                    animatedRect = new RectF(left, top, right, bottom);
                } else {
                    animatedRect.set(left, top, right, bottom);
                }
            }

            if (isLast) {
                if (anim.exitListener != null) {
                    anim.exitListener.onAnimationFinish();
                }
                anim = null;
            }

            invalidate();
        }

        if (animatedRect != null) {
            // The clip stays applied after the animation ends, because animatedRect is not
            // cleared.
            canvas.clipRect(animatedRect);
        }

        super.onDraw(canvas);
    }


    public void setImageUrl(int width, int height, final String url, final String fallbackUrl) {
        // An empty url or a zero size skips the thumbnail and animation and loads fallbackUrl
        // through Glide, with no listener call.
        if (TextUtils.isEmpty(url) || width == 0 || height == 0) {
            loadImage(fallbackUrl);
            return;
        }

        imageContainer = RequestManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadImage(fallbackUrl);
                if (loadListener != null) {
                    loadListener.onLoadingFailed();
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // A null bitmap is ignored, so neither listener method fires for that response.
                final Bitmap bitmap = response.getBitmap();

                if (bitmap != null && bitmap.getWidth() != 0 && bitmap.getHeight() != 0
                        && animateParam != null
                        && animateParam.animateEnter) {
                    // Posting defers the animation to the UI thread's queue, so size and screen
                    // position are read then rather than inside the callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            playEnterAnimation(bitmap, fallbackUrl);
                        }
                    });
                } else if (bitmap != null) {
                    // Without an enter animation the thumbnail is shown at once, then replaced by
                    // the Glide load of fallbackUrl.
                    setImageBitmap(bitmap);
                    loadImage(fallbackUrl);
                    if (loadListener != null) {
                        loadListener.onLoadingSucceed();
                    }
                }
            }
        }, width, height, ImageView.ScaleType.CENTER_CROP, 0, 0);
    }

    public void setOnImageLoadListener(OnImageLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * State of one running clip animation; startTime is in uptime milliseconds, the same clock
     * onDraw reads.
     */
    private class Anim {
        RectF fromRect;
        RectF toRect;
        long startTime;
        long duration;
        Interpolator interpolator;
        ExitAnimationListener exitListener;
    }

    public void setAnimateParam(AnimateParam animateParam) {
        this.animateParam = animateParam;
    }

    public void setOverClip(RectF rect) {
        overClip = rect;
    }

    /**
     * start replaces any running Anim, and it starts from the current animatedRect when one
     * exists, so an interrupted clip continues from where it is.
     */
    private class AnimBuilder {
        private RectF startRect;
        private RectF endRect;
        private ExitAnimationListener exitListener;
        private long duration;
        private Interpolator interpolator;

        AnimBuilder setEndRect(RectF endRect) {
            this.endRect = endRect;
            return this;
        }

        AnimBuilder setStartAndBounds(RectF startRect, RectF endRect) {
            this.startRect = startRect;
            this.endRect = endRect;
            return this;
        }

        AnimBuilder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        AnimBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public void start() {
            anim = new Anim();
            if (animatedRect == null) {
                // startRect applies only while no clip exists yet; otherwise the clip starts from
                // its current value.
                anim.fromRect = startRect != null ? startRect : new RectF(0, 0, getWidth(), getHeight());
            } else {
                anim.fromRect = new RectF(animatedRect);
            }
            anim.toRect = endRect;
            anim.duration = duration;
            anim.interpolator = interpolator;

            anim.startTime = SystemClock.uptimeMillis();
            anim.exitListener = exitListener;
            invalidate();
        }
    }
}
