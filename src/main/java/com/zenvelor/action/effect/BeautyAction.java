/*
 * Applies a five-pass skin-smoothing effect with OpenGL ES: a Sobel edge pass, a horizontal then a
 * vertical bilateral blur, a composite pass fed the source, blurred and edge textures plus a
 * smooth degree, and a final brightness and saturation pass. The constructor reads tuning values
 * from JSON and registers the five filters in the order renderFilters indexes them. onAdded looks
 * up the uniform locations once. Every onRender pushes the current values into the shaders and
 * then draws each pass into its own cache pool framebuffer. updateFeature changes the values at
 * runtime, and saveUpdateToConfig and getInputJson write them back into the input JSON.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.zenvelor.action.BaseSubEffectsAction;
import com.zenvelor.action.Configurable;
import com.zenvelor.action.effect.filter.BaseShaderFilter;
import com.zenvelor.action.effect.filter.BeautyFilter;
import com.zenvelor.action.manager.GLCachePoolsManager;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.dortefen.action.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Configurable, so string key/value updates go through updateFeature and the live
 * values are written back through saveUpdateToConfig.
 */
public class BeautyAction extends BaseSubEffectsAction implements Configurable {

    public static final String NAME = "BeautyAction";

    /**
     * Uniform locations are filled in by applyDefaultTimeline from the linked filter programs and
     * read by setUniforms every frame; they stay 0 until onAdded has run.
     */
    private int edgeStrengthLocation;
    private int texelWidthLocation;
    private int texelHeightLocation;
    private int horizontalDistanceNormLocation;
    private int horizontalStepOffsetLocation;
    private int verticalDistanceNormLocation;
    private int verticalStepOffsetLocation;
    private int brightnessLocation;
    private int saturationLocation;
    /**
     * edgeStrength keeps this default because neither the constructor nor updateFeature sets it.
     */
    private float edgeStrength = 1.f;
    /**
     * The initialisers for smoothDegree, blurSize, bilateralFactor, brightness and saturation are
     * always overwritten by the constructor's JSON reads, so these values never reach rendering.
     */
    private float smoothDegree = 0.5f;
    private float blurSize = 1.f;
    private float bilateralFactor = 1.f;
    private float brightness = 1.f;
    private float saturation = 1.1f;


    /**
     * The filters are registered in this order. renderFilters reaches the first three by index
     * into mFilters (0 edge, 1 horizontal, 2 vertical) and the last two through these fields, and
     * cache pool slots 0 to 4 follow the same order.
     */
    private BaseShaderFilter edgeFilter;
    private BaseShaderFilter horizontalBilateralFilter;
    private BaseShaderFilter verticalBilateralFilter;
    private BeautyFilter smoothCompositeFilter;
    private BaseShaderFilter brightnessFilter;

    public BeautyAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        blurSize = JsonUtil.getParameterFromJson(jsonObject, "blur_size", 3.0f);
        brightness = JsonUtil.getParameterFromJson(jsonObject, "brightness", 1.0f);
        smoothDegree = JsonUtil.getParameterFromJson(jsonObject, "smooth_degree", 0.9f);
        bilateralFactor = JsonUtil.getParameterFromJson(jsonObject, "bilateral_factor", 1.0f);
        saturation = JsonUtil.getParameterFromJson(jsonObject, "saturation", 0.75f);


        // Both bilateral passes load the same shader pair as separate programs, so each keeps its
        // own step offset: (x, 0) for the horizontal pass and (0, y) for the vertical one.
        edgeFilter = new BaseShaderFilter(R.raw.zenvelor_beauty_vertex_shader_3x3_texture,
                R.raw.zenvelor_beauty_fragment_shader_sobel_edge_detection);
        horizontalBilateralFilter = new BaseShaderFilter(R.raw.zenvelor_beauty_vertex_shader_bilateral,
                R.raw.zenvelor_beauty_fragment_shader_bilateral);
        verticalBilateralFilter = new BaseShaderFilter(R.raw.zenvelor_beauty_vertex_shader_bilateral,
                R.raw.zenvelor_beauty_fragment_shader_bilateral);
        smoothCompositeFilter = new BeautyFilter();
        brightnessFilter = new BaseShaderFilter(R.raw.zenvelor_vertex_shader,
                R.raw.zenvelor_beauty_fragment_shader_brightness);

        // The registration order must match the indices used in renderFilters; reordering these
        // calls would run the wrong program in each pass.
        addFilter(edgeFilter);
        addFilter(horizontalBilateralFilter);
        addFilter(verticalBilateralFilter);
        addFilter(smoothCompositeFilter);
        addFilter(brightnessFilter);


    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // The uniform lookup needs a current GL context and linked programs, and it runs once here
        // after super.onAdded; a uniform name the program lacks gives -1.
        applyDefaultTimeline();
    }

    @Override
    public void onRender(RenderContext context) {
        renderFilters(context);

    }


    /**
     * 为着色器的uniform变量查找位置
     */
    private void applyDefaultTimeline() {
        texelWidthLocation = GLES20.glGetUniformLocation(
                edgeFilter.getProgram(), "texelWidth");
        texelHeightLocation = GLES20.glGetUniformLocation(
                edgeFilter.getProgram(), "texelHeight");
        edgeStrengthLocation = GLES20.glGetUniformLocation(
                edgeFilter.getProgram(), "edgeStrength");

        // Both bilateral programs use the same uniform names but are distinct programs, so each
        // needs its own lookup.
        horizontalStepOffsetLocation = GLES20.glGetUniformLocation(
                horizontalBilateralFilter.getProgram(), "uSingleStepOffset");
        horizontalDistanceNormLocation = GLES20.glGetUniformLocation(
                horizontalBilateralFilter.getProgram(), "distanceNormalizationFactor");

        verticalStepOffsetLocation = GLES20.glGetUniformLocation(
                verticalBilateralFilter.getProgram(), "uSingleStepOffset");
        verticalDistanceNormLocation = GLES20.glGetUniformLocation(
                verticalBilateralFilter.getProgram(), "distanceNormalizationFactor");

        brightnessLocation = GLES20.glGetUniformLocation(
                brightnessFilter.getProgram(), "uBrightness");
        saturationLocation = GLES20.glGetUniformLocation(
                brightnessFilter.getProgram(), "uSaturation");

    }

    /**
     * 设置着色器的uniform变量的函数
     */
    private void setUniforms(float width, float height, float blurSize) {
        // Steps are in normalised texture coordinates, computed as blurSize texels divided by the
        // frame size. For example, blurSize 3 on a 720x1280 frame gives widthStep 3/720 ≈ 0.00417
        // and heightStep 3/1280 ≈ 0.00234; a zero dimension gives an infinite or NaN step.
        float widthStep = blurSize / width;
        float heightStep = blurSize / height;
        edgeFilter.setFloat(texelWidthLocation, widthStep);
        edgeFilter.setFloat(texelHeightLocation, heightStep);
        edgeFilter.setFloat(edgeStrengthLocation, edgeStrength);

        horizontalBilateralFilter.setFloat(horizontalDistanceNormLocation, bilateralFactor);
        // The horizontal pass steps only along x and the vertical pass only along y, so together
        // they cover a 2D neighbourhood in two 1D passes.
        horizontalBilateralFilter.setVec2(horizontalStepOffsetLocation, new float[]{widthStep, 0.0f});

        verticalBilateralFilter.setFloat(verticalDistanceNormLocation, bilateralFactor);
        verticalBilateralFilter.setVec2(verticalStepOffsetLocation, new float[]{0.0f, heightStep});

        // smoothDegree goes through BeautyFilter's own setter rather than a location held in this
        // class.
        smoothCompositeFilter.setSmoothDegree(smoothDegree);

        brightnessFilter.setFloat(saturationLocation, saturation);
        brightnessFilter.setFloat(brightnessLocation, brightness);

    }

    private void renderFilters(RenderContext context) {

        long st = System.currentTimeMillis();
        // Without a cache pool or registered filters nothing is drawn, and mOutputsTextureBundle
        // keeps the texture id it already held.
        GLCachePoolsManager.CachePool cachePool = getCachePool();
        if (cachePool == null) {
            return;
        }
        if (mFilters == null || mFilters.size() <= 0) {
            return;
        }

        // Uniforms are pushed on every frame, so values changed by updateFeature take effect on
        // the next render.
        setUniforms(mDefaultTextureBundle.width, mDefaultTextureBundle.height, blurSize);

        // Render edge
        TextureBundle edgeInput = new TextureBundle(mDefaultTextureBundle.textureId, mDefaultTextureBundle.width, mDefaultTextureBundle.height, mDefaultTextureBundle.orientation);

        // Pass 0 runs the source frame through the Sobel program into cache slot 0. Afterwards
        // edgeInput points at slot 0's texture and is kept for the composite.
        for (int i = 0; i < 1; i++) {
            BaseShaderFilter filter = mFilters.get(i);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachePool.getFboId(i));
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            filter.render(context, edgeInput);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            edgeInput.textureId = cachePool.getTextureId(i);
        }


        // Render horizontalBilateralFilter
        TextureBundle bilateralInput = new TextureBundle(mDefaultTextureBundle.textureId, mDefaultTextureBundle.width, mDefaultTextureBundle.height, mDefaultTextureBundle.orientation);
        // Pass 1 also starts from the source, not from the edge output, so it uses a separate
        // bundle; after this loop bilateralInput points at slot 1.
        for (int i = 1; i < 2; i++) {
            BaseShaderFilter filter = mFilters.get(i);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachePool.getFboId(i));
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            filter.render(context, bilateralInput);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            bilateralInput.textureId = cachePool.getTextureId(i);
        }

        // Render verticalBilateralFilter on the horizontal pass output
        for (int i = 2; i < 3; i++) {
            BaseShaderFilter filter = mFilters.get(i);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachePool.getFboId(i));
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            // Pass 2 reads the horizontal result in slot 1 and writes slot 2, after which
            // bilateralInput holds the fully blurred image.
            filter.render(context, bilateralInput);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            bilateralInput.textureId = cachePool.getTextureId(i);
        }


        // Render smoothCompositeFilter
        TextureBundle smoothCompositeInput = new TextureBundle(mDefaultTextureBundle.textureId, mDefaultTextureBundle.width, mDefaultTextureBundle.height, mDefaultTextureBundle.orientation);
        // The composite into slot 3 takes three textures in this order: the untouched source, the
        // two-pass blur from slot 2 and the edges from slot 0.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachePool.getFboId(3));
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        smoothCompositeFilter.renderThreeTextures(context, mDefaultTextureBundle, bilateralInput, edgeInput);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // smoothCompositeInput was copied from the source bundle only for its size and
        // orientation; its texture id is switched to slot 3 here, before the brightness pass reads
        // it.
        smoothCompositeInput.textureId = cachePool.getTextureId(3);


        // Render brightnessFilter
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, cachePool.getFboId(4));
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        brightnessFilter.render(context, smoothCompositeInput);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The effect's result is slot 4's texture; only the id of mOutputsTextureBundle changes
        // here.
        mOutputsTextureBundle.textureId = cachePool.getTextureId(4);

    }



    @Override
    public void updateFeature(String key, String value) {
        // A null or empty key or value is ignored. An unknown key leaves type at -1 and falls
        // through both defaults, so nothing changes.
        if (key == null || value == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;

        int type = -1;
        // These keys are not the constructor's JSON keys: blur maps to blurSize and smooth to
        // smoothDegree.
        switch (key) {
            case "blur":
                type = 0;
                break;
            case "smooth":
                type = 1;
                break;
            case "bilateral_factor":
                type = 2;
                break;
            case "brightness":
                type = 3;
                break;
            case "saturation":
                type = 4;
                break;
            default:
                break;
        }

        switch (type) {
            case 0:
                // blurSize is the only value that is not clamped. A non-numeric value throws
                // NumberFormatException out of this method, and so do the parseUnitFloat cases.
                blurSize = Float.parseFloat(value);
                break;
            case 1:
                smoothDegree = parseUnitFloat(value);
                break;
            case 2:
                bilateralFactor = parseUnitFloat(value);
                break;
            case 3:
                brightness = parseUnitFloat(value);
                break;
            case 4:
                // saturation is clamped to [0, 1] like the others, so "1.5" is stored as 1.
                saturation = parseUnitFloat(value);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean saveUpdateToConfig() throws JSONException {
        // Writes the live values back under the constructor's keys, so a new BeautyAction built
        // from this JSON reads them back. Returns false and writes nothing when there is no input
        // JSON.
        if (inputJson != null) {
            inputJson.put("blur_size", blurSize);
            inputJson.put("smooth_degree", smoothDegree);
            inputJson.put("bilateral_factor", bilateralFactor);
            inputJson.put("brightness", brightness);
            inputJson.put("saturation", saturation);
            return true;
        }
        return false;
    }

    @Override
    public JSONObject getInputJson() {
        try {
            // Syncs the live values first, so callers get the current settings. A JSONException,
            // for example from a NaN value, is only logged, and the JSON is returned as far as it
            // was written.
            saveUpdateToConfig();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return super.getInputJson();
    }

    @Override
    public JSONObject getReportFieldsJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            // Reports saturation under whitening and smoothDegree under buffing; the other values
            // are not included.
            jsonObject.put("whitening", saturation);
            jsonObject.put("buffing", smoothDegree);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private float parseUnitFloat(String value) {
        // Parses the value and clamps it to [0, 1]: "0.3" stays 0.3, "-2" gives 0 and "5" gives 1.
        // NaN fails both comparisons and is returned unchanged.
        float f = Float.parseFloat(value);
        if (f <= 0) return 0f;
        if (f >= 1) return 1f;
        return f;
    }

    /**
     * Builds a BeautyAction from args[0], which must be the effect's JSONObject.
     * invokeStaticMethod supports no methods and returns null for every name.
     */
    public static class BeautyActionFactory implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new BeautyAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }


}
