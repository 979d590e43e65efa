/*
 * Applies the gray fragment shader from the app's raw resources, paired with the shared vertex
 * shader, and takes no parameters of its own. The only override is program creation, so everything
 * else comes from OpenGLAction.
 */
package com.zenvelor.action.effect;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

public class GrayAction extends OpenGLAction {

    public static final String NAME = "GrayAction";

    public static class GrayActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] input) throws Exception {
            // Takes the JSON config from input[0]; this class reads no keys of its own from it.
            return (ENTITY) new GrayAction((JSONObject) input[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] inputs) throws Exception {
            return null;
        }
    }

    protected GrayAction(JSONObject config) throws Exception {
        super(config);
    }

    @Override
    protected void initShaderProgram() {
        // Builds the program once; an already positive handle is reused.
        if (mProgram <= 0) {
            mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_vertex_shader, R.raw.zenvelor_gray_fragment_shader);
        }
    }

}
