/*
 * Lookup-table filter that loads its own curve texture and uses a fixed color matrix in place of
 * the identity. All drawing is inherited from BaseCurve2DAction. ClassicalGenerator builds it from
 * a JSONObject in args[0].
 */
package com.zenvelor.action.filter;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;
import com.dortefen.action.R;

import org.json.JSONObject;

public class ClassicalAction extends BaseCurve2DAction {
    public static final String NAME = "ClassicalAction";

    public ClassicalAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    @Override
    protected void onLoadFilterTexture() {
        mFilterTexture = OpenGlUtils.getTextureById(AndroidGlobalResource.getApplication(),
                R.raw.d1015_gudian);
    }

    @Override
    protected void onInitMatrix() {
        // Read as GL column-major (upload with transpose false), each row sums to about 1. For
        // example, 0.5326+0.3910+0.0760=0.9996, so a gray color multiplied by this matrix stays
        // nearly gray. It assigns a new array, replacing the constructor's identity.
        mColorMatrix = new float[]{0.5326f, 0.1993f, 0.1993f, 0f, 0.3910f, 0.7243f, 0.3910f, 0f, 0.0760f, 0.0760f, 0.4093f, 0f, 0f, 0f, 0f, 1f};
    }

    public static class ClassicalGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new ClassicalAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
