/*
 * Builds a warm-tint filter on BaseCurve2DAction. onLoadFilterTexture writes separate tone curves
 * for red, green and blue into a 256x1 texture, and onInitMatrix supplies an identity color
 * matrix, so the tint comes only from the curves. The nested generator creates instances from a
 * JSON config.
 */
package com.zenvelor.action.filter;

import android.graphics.Bitmap;

import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;

import org.json.JSONObject;

/**
 * 暖色：提亮红色、压低蓝色的曲线，颜色矩阵不变。
 */
public class WarmAction extends BaseCurve2DAction {

    public static final String NAME = "WarmAction";

    public WarmAction(JSONObject jsonObject) throws Exception {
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
            // At i = 128 (x ≈ 0.502), red is 0.502^0.85 ≈ 0.557, which is 142, green stays at 128,
            // and blue is 0.502^1.15 ≈ 0.453, which is 115. The midtones therefore gain red and
            // lose blue, while 0 and 255 stay fixed.
            int r = clamp(Math.pow(x, 0.85));
            int g = clamp(x);
            int b = clamp(Math.pow(x, 1.15));
            // Packs an opaque ARGB pixel with alpha 0xff, then red, green and blue, one byte each.
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        mFilterTexture = OpenGlUtils.loadTexture(Bitmap.createBitmap(pixels, 256, 1, Bitmap.Config.ARGB_8888),
                OpenGlUtils.NO_TEXTURE, true);
    }

    /**
     * Clamping to [0, 1] before scaling keeps each channel within 8 bits before it is shifted into
     * place.
     */
    private static int clamp(double value) {
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    @Override
    protected void onInitMatrix() {
        // The 1s on the diagonal pass every component through unchanged.
        mColorMatrix = new float[]{1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    }

    public static class WarmActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            // args[0] must be the JSONObject config; any other type fails with ClassCastException.
            return (ENTITY) new WarmAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
