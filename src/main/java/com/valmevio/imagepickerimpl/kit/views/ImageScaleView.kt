/*
 * Keeps the zoom in its own matrix, which gathers each pinch step. applyZoom rebuilds the image
 * matrix as the fit-centre mapping followed by that zoom. onScale changes the zoom, and both
 * onScale and onSizeChanged apply it again, so a resize refits the image and keeps the zoom.
 */
package com.valmevio.imagepickerimpl.kit.views

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view for the preview pages: the image fits the view and can be pinched to zoom (1x to
 * 4x) around the fingers. A tap still reaches the click listener.
 */
class ImageScaleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var scale = 1f
    private val zoom = Matrix()
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamps the total scale first and then scales by the ratio. At 3.5x, a pinch factor
            // of 2 gives a target of 4 and a factor of 4/3.5 ≈ 1.14, so the zoom never goes past
            // 4x.
            val target = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            val factor = target / scale
            scale = target
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            // Back at 1x the matrix is reset, which drops any offset left from scaling around
            // different focus points, so the image sits fitted again.
            if (scale == 1f) {
                zoom.reset()
            }
            applyZoom()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Pinches and multi-finger events are used up here, so only single-finger events reach the
        // base view's click handling.
        if (scaleDetector.isInProgress || event.pointerCount > 1) {
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyZoom()
    }

    private fun applyZoom() {
        val image = drawable
        // With no drawable or no size yet, it falls back to FIT_CENTER, because there is nothing
        // to map from or to.
        if (image == null || width == 0 || height == 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) {
            scaleType = ScaleType.FIT_CENTER
            return
        }
        val fit = Matrix()
        fit.setRectToRect(
            android.graphics.RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
            android.graphics.RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        // postConcat applies the zoom after the fit, so the zoom works in view coordinates, the
        // same space as detector.focusX and focusY.
        fit.postConcat(zoom)
        scaleType = ScaleType.MATRIX
        imageMatrix = fit
    }
}
