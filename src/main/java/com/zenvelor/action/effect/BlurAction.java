/*
 * Applies a two-pass Gaussian blur: the first filter blurs along x and the second along y, and
 * both are built from the same shader pair. The radius comes from blur_size and is resampled every
 * frame when the JSON has an animation with a blur_size track. Offsets are recomputed only after
 * onAdded or a new animation sample, and then the base class runs the filters.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.AnimationPlayer;
import com.zenvelor.action.BaseSubEffectsAction;
import com.zenvelor.action.effect.filter.BaseShaderFilter;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.dortefen.action.R;

import org.json.JSONObject;

public class BlurAction extends BaseSubEffectsAction {

    public static final String NAME="BlurAction";

    /**
     * Dirty flag: set by onAdded and by each animation sample, and cleared after
     * updateBlurOffsets.
     */
    private boolean needsBlurUpdate=true;

    private float blurRadius=0;

    // animation
    private AnimationPlayer animation;

    public BlurAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        blurRadius= JsonUtil.getParameterFromJson(jsonObject,"blur_size",0.f);
        // An AnimationPlayer is created only if the animation object has a blur_size track;
        // otherwise blurRadius stays fixed.
        if(JsonUtil.hasParameter(jsonObject,"animation")&&
                JsonUtil.hasParameter(jsonObject.getJSONObject("animation"),"blur_size")){
            animation=new AnimationPlayer(jsonObject.getJSONObject("animation"));
            animation.loadTrack("blur_size");
        }
        addFilter(new BaseShaderFilter(R.raw.zenvelor_gaussian_blur_vertex_shader,R.raw.zenvelor_gaussian_blur_fragment_shader));
        addFilter(new BaseShaderFilter(R.raw.zenvelor_gaussian_blur_vertex_shader,R.raw.zenvelor_gaussian_blur_fragment_shader));
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        needsBlurUpdate=true;
    }

    @Override
    public void onRender(RenderContext context) {
        renderBlur(context);
    }

    private void renderBlur(RenderContext context){
        updateBlurFromAnimation(context);
        if(needsBlurUpdate){
            updateBlurOffsets();
            needsBlurUpdate=false;
        }
        // super.onRender draws both filters, so the offsets must be set before this call.
        super.onRender(context);
    }

    private void updateBlurFromAnimation(RenderContext context){
        if(animation!=null){
            double []sample= animation.sample("blur_size",context);
            // A null sample leaves both the last radius and the dirty flag unchanged.
            if(sample!=null){
                blurRadius=(float)sample[0];
                needsBlurUpdate=true;
            }
        }
    }

    private void updateBlurOffsets(){
        // The horizontal step is the aspect-scaled radius divided by the width, which reduces to
        // radius/height. On 720x1280 with radius 2: 720*2/1280 = 1.125, and 1.125/720 ≈ 0.00156,
        // the same as the vertical step 2/1280.
        float blurNormalizationX=getScaledBlurRadius();

        // horizontal
        BaseShaderFilter filter=mFilters.get(0);
        int horizontalOffsetLocation = GLES20.glGetUniformLocation(
                filter.getProgram(), "texelWidthOffset");
        int verticalOffsetLocation = GLES20.glGetUniformLocation(
                filter.getProgram(), "texelHeightOffset");
        filter.setFloat(horizontalOffsetLocation, blurNormalizationX / mDefaultTextureBundle.width);
        filter.setFloat(verticalOffsetLocation, 0.f);

        float blurNormalizationY=applyDefaultTimeline();
        // vertical
        BaseShaderFilter filter1=mFilters.get(1);
        int horizontalOffsetLocation1 = GLES20.glGetUniformLocation(
                filter1.getProgram(), "texelWidthOffset");
        int verticalOffsetLocation1 = GLES20.glGetUniformLocation(
                filter1.getProgram(), "texelHeightOffset");
        filter1.setFloat(horizontalOffsetLocation1, 0.f);
        filter1.setFloat(verticalOffsetLocation1, blurNormalizationY / mDefaultTextureBundle.height);
    }

    private float getScaledBlurRadius(){
        // Falls back to the raw radius when the bundle is null or either dimension is 0.
        float blurNormalizationX = blurRadius;
        if(mDefaultTextureBundle!=null&&
                mDefaultTextureBundle.width!=0&&mDefaultTextureBundle.height!=0){
            blurNormalizationX=mDefaultTextureBundle.width*blurRadius/mDefaultTextureBundle.height;
        }
        return blurNormalizationX;
    }

    /**
     * Returns the unscaled radius for the vertical pass.
     */
    private float applyDefaultTimeline(){
        return blurRadius;
    }

    /**
     * Builds a BlurAction from args[0], which must be the effect's JSONObject. invokeStaticMethod
     * returns null for every name.
     */
    public static class BlurActionFactory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new BlurAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }

    }
}
