/*
 * Lookup-table filter that swaps in a different fragment shader while keeping the base's textures,
 * uniforms and draw sequence. The shader must declare uTexture2, uColorMatrix and
 * uGlobalTexCoordMatrix, or those uploads go to location -1 and are ignored. FantasyGenerator
 * constructs it from a JSONObject in args[0].
 */
package com.zenvelor.action.filter;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

/**
 * 魔幻
 */
public class FantasyAction extends BaseCurve2DAction {

    public static final String NAME = "FantasyAction";

    public FantasyAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    /**
     * Unlike the base, there is no mProgram <= 0 check, so each call links a fresh program and
     * overwrites mProgram.
     */
    @Override
    protected void initShaderProgram() {
        mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(),
                R.raw.zenvelor_vertex_shader, R.raw.filter_fragment_shader_tonny_two_pass);
    }

    @Override
    protected void onLoadFilterTexture() {
        mFilterTexture = OpenGlUtils.getTextureById(AndroidGlobalResource.getApplication(),
                R.raw.d1014_huanxiang);
    }

    @Override
    protected void onInitMatrix() {
        // Same values as ClassicalAction's matrix; each row sums to about 0.9996, so grays stay
        // nearly gray if the shader multiplies color by it.
        mColorMatrix = new float[]{0.5326f, 0.1993f, 0.1993f, 0f, 0.3910f, 0.7243f, 0.3910f, 0f, 0.0760f, 0.0760f, 0.4093f, 0f, 0f, 0f, 0f, 1f};
    }

    public static class FantasyGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new FantasyAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
