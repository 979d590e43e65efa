/*
 * Lookup-table filter with its own curve texture and a color matrix whose diagonal dominates. The
 * base class handles the draw, and ElegantGenerator constructs it from a JSONObject in args[0].
 */
package com.zenvelor.action.filter;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;
import com.dortefen.action.R;

import org.json.JSONObject;

public class ElegantAction extends BaseCurve2DAction {
    public static final String NAME = "ElegantAction";

    public ElegantAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    @Override
    protected void onLoadFilterTexture() {
        mFilterTexture = OpenGlUtils.getTextureById(AndroidGlobalResource.getApplication(),
                R.raw.d1003_danya);
    }

    @Override
    protected void onInitMatrix() {
        // Read column-major, each row sums to 1.001 (0.8250+0.1470+0.0290), and the diagonal
        // weights 0.825, 0.897 and 0.779 keep each channel mostly itself. A new array replaces the
        // identity.
        mColorMatrix = new float[]{0.8250f, 0.0750f, 0.0750f, 0f, 0.1470f, 0.8970f, 0.1470f, 0f, 0.0290f, 0.0290f, 0.7790f, 0f, 0f, 0f, 0f, 1f};
    }

    public static class ElegantGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new ElegantAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
