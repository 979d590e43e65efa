/*
 * Lookup-table filter that keeps the identity color matrix, so only its curve texture and the
 * identity texture-coordinate matrix differ from the base. ClearanceGenerator builds it from a
 * JSONObject in args[0].
 */
package com.zenvelor.action.filter;

import android.opengl.Matrix;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.EntityGeneratorProtocol;
import com.zenvelor.core.util.OpenGlUtils;
import com.dortefen.action.R;

import org.json.JSONObject;

public class ClearanceAction extends BaseCurve2DAction {
    public static final String NAME = "ClearanceAction";

    public ClearanceAction(JSONObject jsonObject) throws Exception {
        super(jsonObject);
    }

    @Override
    protected void onLoadFilterTexture() {
        mFilterTexture = OpenGlUtils.getTextureById(AndroidGlobalResource.getApplication(),
                R.raw.d1007_susan);
    }

    @Override
    protected void onInitMatrix() {
        // Resets the existing array in place. The constructor already set identity, so this only
        // matters if something changed mColorMatrix before onAdded.
        Matrix.setIdentityM(mColorMatrix, 0);
    }


    public static class ClearanceGenerator implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            return (ENTITY) new ClearanceAction((JSONObject) args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String methodName, Object[] args) throws Exception {
            return null;
        }
    }
}
