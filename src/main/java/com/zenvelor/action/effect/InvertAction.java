/*
 * Renders the input through the invert fragment shader paired with the shared vertex shader. It
 * takes no parameters, and the only override is program creation, so all drawing comes from
 * OpenGLAction.
 */
package com.zenvelor.action.effect;

import com.zenvelor.action.OpenGLAction;
import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.ShaderHelper;
import com.dortefen.action.R;

import org.json.JSONObject;

public class InvertAction extends OpenGLAction {

    public static final String NAME = "InvertAction";

    public static class InvertActionGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] input) throws Exception {
            return (ENTITY) new InvertAction((JSONObject) input[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] inputs) throws Exception {
            // Serves no static methods; every name returns null.
            return null;
        }
    }

    protected InvertAction(JSONObject config) throws Exception {
        super(config);
    }

    @Override
    protected void initShaderProgram() {
        // Loads the program only while mProgram is not a positive handle, keeping one that is
        // already set.
        if (mProgram <= 0) {
            mProgram = ShaderHelper.getProgramByShaderId(AndroidGlobalResource.getApplication(), R.raw.zenvelor_vertex_shader, R.raw.zenvelor_invert_fragment_shader);
        }
    }
}
