/*
 * Animation that turns a view about its Y axis around a fixed pivot, while pushing it along Z for
 * depth. On each frame it interpolates the angle, moves a Camera, and copies the camera matrix
 * into the transformation. The matrix is then shifted so the turn happens around centerX, centerY
 * rather than the view's origin. initialize creates the Camera, and the framework calls it before
 * any frame is applied.
 */
package com.dortefen.loginsdk.login.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    /**
     * True moves the view away as time runs (depth × t). False brings it closer (depth × (1 − t)).
     */
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
                             float centerX, float centerY, float depth,
                             boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear in interpolated time: from 90 to 0 at t = 0.5 gives 45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's translate and rotate from piling onto the next frame.
        camera.save();

        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            // With depth 310 at t = 0.25 the view sits 232.5 units back.
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);

        camera.getMatrix(matrix);
        camera.restore();

        // preTranslate moves the pivot to the origin before the rotation, and postTranslate moves
        // it back after, so the view turns about its centre.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
