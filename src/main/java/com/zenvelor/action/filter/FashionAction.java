/*
 * Produces the tone curve texture and the color matrix that the base class takes as mFilterTexture
 * and mColorMatrix: a 256 by 1 texture holding the same S-shaped curve in red, green and blue, and
 * a 4x4 matrix.
 */
package com.zenvelor.action.filter;

import android.graphics.Bitmap;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;

import org.json.JSONObject;

/**
 * 时尚：S形对比度曲线，颜色矩阵提高饱和度。
 */
public class FashionAction extends BaseCurve2DAction {

    public static final String NAME = "FashionAction";

    public FashionAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    /**
     * 256x1的曲线纹理，x为输入亮度，r、g、b通道分别是三个通道的输出。
     */
    @Override
    protected void onLoadFilterTexture() {
        int[] pixels = new int[256];
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            // Half a cosine period from 0 to 1: x = 0 gives 0, x = 0.25 gives 37, x = 0.5 gives
            // 128 and x = 1 gives 255.
            int r = clamp(0.5 - Math.cos(Math.PI * x) * 0.5);
            int g = clamp(0.5 - Math.cos(Math.PI * x) * 0.5);
            int b = clamp(0.5 - Math.cos(Math.PI * x) * 0.5);
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        mFilterTexture = OpenGlUtils.loadTexture(Bitmap.createBitmap(pixels, 256, 1, Bitmap.Config.ARGB_8888),
                OpenGlUtils.NO_TEXTURE, true);
    }

    private static int clamp(double value) {
        // Clamps to 0..1 before scaling, so the result always fits one 8-bit channel.
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    @Override
    protected void onInitMatrix() {
        // Each of the first three rows sums to 1.0 (1.2 - 0.1 - 0.1), so grays stay gray while
        // differences between channels grow.
        mColorMatrix = new float[]{1.2f, -0.1f, -0.1f, 0f, -0.1f, 1.2f, -0.1f, 0f, -0.1f, -0.1f, 1.2f, 0f, 0f, 0f, 0f, 1f};
    }

    public static class FashionActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new FashionAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
