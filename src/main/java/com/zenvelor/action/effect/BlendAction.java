/*
 * Blends an input texture with an overlay texture in one full-frame draw, using a fragment shader
 * chosen by the blend mode named in the JSON. The constructor reads the mode, the overlay's type
 * and id, and a reverse flag; initShaderProgram builds the matching program and onAdded finds its
 * uLastTexture uniform. On each frame, beforeRender fetches both textures from the RenderContext,
 * creates the action's own framebuffer the first time an input with a nonzero size arrives, and
 * binds it. onRender then draws into it, and afterRender restores the default framebuffer. The
 * result is exposed through getSelfFbo and getFrameBufferTextureBundle.
 */
package com.zenvelor.action.effect;

import android.opengl.GLES20;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.struct.RenderContext;
import com.zenvelor.core.struct.TextureBundle;
import com.zenvelor.core.util.JsonUtil;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

import static android.opengl.GLES20.*;

public class BlendAction extends OpenGLAction {
    public static final String NAME = "BlendAction";

    /**
     * These are the blend mode names accepted in hybrid_type, and each one selects one fragment
     * shader in initShaderProgram. Matching is exact, including the spaces in names such as "color
     * burn".
     */
    public static final String SCREEN = "screen";
    public static final String OVERLAY = "overlay";
    public static final String MULTIPLY = "multiply";
    public static final String COLOR_BURN = "color burn";
    public static final String COLOR_DODGE = "color dodge";
    public static final String LINEAR_BURN = "linear burn";
    public static final String LINEAR_DODGE = "linear dodge";
    public static final String LIGHTEN = "lighten";
    public static final String DARKEN = "darken";
    public static final String SOFT_LIGHT = "soft light";
    public static final String HARD_LIGHT = "hard light";
    public static final String VIVID_LIGHT = "vivid light";
    public static final String PIN_LIGHT = "pin light";
    public static final String LINEAR_LIGHT = "linear light";
    public static final String HARD_MIX = "hard mix";
    public static final String SATURATION = "saturation";
    public static final String HUE = "hue";
    public static final String COLOR = "color";
    public static final String LUMINANCE = "luminance";
    public static final String DIFFERENCE = "difference";
    public static final String EXCLUSION = "exclusion";
    public static final String DISSOLVE = "dissolve";
    public static final String TRANSPARENT = "transparent";

    /**
     * hybridType picks the shader, reverse swaps which texture goes to which sampler, and
     * overlayType with overlayId locate the second texture in the RenderContext. The constructor
     * always overwrites these initialisers.
     */
    private String hybridType = TRANSPARENT;
    private int lastTextureLocation;
    private boolean reverse = false;
    private String overlayType = "image";
    private String overlayId;
    /**
     * Fetched again from the context in every beforeRender, so it follows the current frame's
     * overlay.
     */
    private TextureBundle overlayTextureBundle;

    public BlendAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
        hybridType = JsonUtil.getParameterFromJson(jsonObject, "hybrid_type", TRANSPARENT);
        overlayType = JsonUtil.getParameterFromJson(jsonObject, "overlay_type", "image");
        // overlay_id is read as a string with "0" as the fallback, and it is passed together with
        // overlay_type to context.getTexture.
        overlayId = JsonUtil.getParameterFromJson(jsonObject, "overlay_id", "0");
        reverse = JsonUtil.getParameterFromJson(jsonObject, "reverse", false);
    }

    @Override
    protected void initShaderProgram() {
        // Builds a program only while mProgram is not positive, so an existing program is kept and
        // repeated calls do not relink it. Every mode shares the same vertex shader and differs
        // only in the fragment shader.
        if (mProgram <= 0)
            switch (hybridType) {
                case TRANSPARENT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_transparent);
                    break;
                case MULTIPLY:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_multiply);
                    break;
                case COLOR_BURN:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_color_burn);
                    break;
                case COLOR_DODGE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_color_dodge);
                    break;
                case LINEAR_BURN:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_linear_burn);
                    break;
                case LINEAR_DODGE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_linear_dodge);
                    break;
                case LIGHTEN:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_lighten);
                    break;
                case DARKEN:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_darken);
                    break;
                case SCREEN:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_screen);
                    break;
                case OVERLAY:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_overlay);
                    break;
                case SOFT_LIGHT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_soft_light);
                    break;
                case HARD_LIGHT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_hard_light);
                    break;
                case VIVID_LIGHT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_vivid_light);
                    break;
                case PIN_LIGHT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_pin_light);
                    break;
                case LINEAR_LIGHT:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_linear_light);
                    break;
                case HARD_MIX:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_hard_mix);
                    break;
                case SATURATION:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_saturation);
                    break;
                case HUE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_hue);
                    break;
                case COLOR:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_color);
                    break;
                case LUMINANCE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_luminance);
                    break;
                case DIFFERENCE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_difference);
                    break;
                case EXCLUSION:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_exclusion);
                    break;
                case DISSOLVE:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_dissolve);
                    break;
                // An unrecognised mode name falls back to the transparent shader, the same one
                // TRANSPARENT selects, so no name fails at this point.
                default:
                    mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_hybrid_vertex_shader, R.raw.zenvelor_hybrid_fragment_shader_transparent);
                    break;
            }
    }

    @Override
    public void onAdded(RenderContext context) {
        super.onAdded(context);
        // The lookup needs mProgram already built and a current GL context, so it follows
        // super.onAdded; a program without uLastTexture gives -1.
        lastTextureLocation = glGetUniformLocation(mProgram, "uLastTexture");
    }

    @Override
    public void beforeRender(RenderContext context) {
        // The input and the overlay are looked up by type and id on every frame, so upstream
        // actions can change them between frames.
        mTextureBundle = context.getTexture(inputType, inputId);
        overlayTextureBundle = context.getTexture(overlayType, overlayId);
        // The FBO is created once, sized to the first input with a nonzero size; for example, a
        // 1080x1920 input gives a 1080x1920 target, and later size changes do not resize it. Until
        // then mFbo stays null, nothing is bound here, and onRender draws into whatever
        // framebuffer is current.
        if (mFbo == null && mTextureBundle.width != 0 && mTextureBundle.height != 0) {
            createSelfFBO(mTextureBundle.width, mTextureBundle.height);
            // mFboTextureBundle wraps the FBO's colour texture, with orientation 0, as the
            // readable result of the blend.
            mFboTextureBundle = new TextureBundle(mFboTexture[0], mTextureBundle.width, mTextureBundle.height, 0);
        }
        if (mFbo != null && mFbo.length > 0) {
            glBindFramebuffer(GL_FRAMEBUFFER, mFbo[0]);
        }
    }

    @Override
    public void onRender(RenderContext context) {
        // Skips drawing when the context returned no input texture.
        if (mTextureBundle == null) {
            return;
        }
        // The viewport matches the input size, so the quad fills an FBO sized to that same input.
        glViewport(0, 0, mTextureBundle.width, mTextureBundle.height);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glClearColor(0.f, 0.f, 0.f, 1.f);
        glUseProgram(mProgram);
        // Texture unit 0 always feeds uLastTexture and unit 1 always feeds glHTexture; reverse
        // only swaps which texture sits on which unit. Without reverse, the input is on unit 0 and
        // the overlay on unit 1; with reverse, the overlay is on unit 0 and the input on unit 1.
        if (!reverse) {
            glActiveTexture(GLES20.GL_TEXTURE0);
            glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
            glUniform1i(lastTextureLocation, 0);
            glActiveTexture(GLES20.GL_TEXTURE1);
            glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureBundle.textureId);
            GLES20.glUniform1i(glHTexture, 1);
        } else {
            glActiveTexture(GLES20.GL_TEXTURE0);
            glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureBundle.textureId);
            glUniform1i(lastTextureLocation, 0);
            glActiveTexture(GLES20.GL_TEXTURE1);
            glBindTexture(GLES20.GL_TEXTURE_2D, mTextureBundle.textureId);
            GLES20.glUniform1i(glHTexture, 1);
        }
        // The model-view-projection matrix is refreshed before upload, so the quad uses the
        // current transform.
        updateMatrix();
        glUniformMatrix4fv(glHPosMatrix, 1, false, modelViewProjectMatrix, 0);
        glEnableVertexAttribArray(glHPosition);
        glEnableVertexAttribArray(glHTexCoord);
        // Positions and texture coordinates are two floats per vertex from bPos and bCoord. Four
        // vertices drawn as a triangle strip form the full quad.
        glVertexAttribPointer(glHPosition, 2, GL_FLOAT, false, 0, bPos);
        glVertexAttribPointer(glHTexCoord, 2, GL_FLOAT, false, 0, bCoord);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisableVertexAttribArray(glHPosition);
        glDisableVertexAttribArray(glHTexCoord);
        // Unit 1 is still the active unit at this point, so this unbinds the texture on unit 1.
        glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void afterRender(RenderContext context) {
        // super.afterRender runs while this action's FBO is still bound; the default framebuffer
        // is bound only after it returns.
        super.afterRender(context);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    @Override
    public int getSelfFbo() {
        // Returns 0, the id of the default framebuffer, until beforeRender has created the FBO.
        if (mFbo != null && mFbo.length > 0) {
            return mFbo[0];
        }
        return 0;
    }

    @Override
    public boolean isFrameBufferSelf() {
        // Returns true unconditionally, including before the FBO exists.
        return true;
    }

    @Override
    public TextureBundle getFrameBufferTextureBundle() {
        // Stays null until the first beforeRender with an input of nonzero size.
        return mFboTextureBundle;
    }

    /**
     * Only delegates to the base class; this class adds no cleanup of its own.
     */
    @Override
    public void onReleased() {
        super.onReleased();
    }

    /**
     * Builds a BlendAction from args[0], which must be the effect's JSONObject. invokeStaticMethod
     * returns null for every name.
     */
    public static class BlendActionFactory implements EntityGeneratorProtocol.EntityGenerator {

        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new BlendAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
