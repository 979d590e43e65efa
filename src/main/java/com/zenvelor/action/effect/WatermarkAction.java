/*
 * Screen watermark action that adds no behaviour of its own: all rendering comes from
 * LayoutAction, built from the same JSON object.
 */
package com.zenvelor.action.effect;

import com.zenvelor.core.EntityGeneratorProtocol;

import org.json.JSONObject;

/**
 * 屏幕水印
 *
 */
public class WatermarkAction extends LayoutAction {
    public static final String NAME = "WatermarkAction";

    private WatermarkAction(JSONObject jSONObject) throws Exception {
        super(jSONObject);
    }

    public static class EntityFactory implements EntityGeneratorProtocol.EntityGenerator {
        @Override
        public <ENTITY> ENTITY generateEntity(Object[] args) throws Exception {
            // args[0] must be the watermark's JSON object; the cast to ENTITY is unchecked.
            return (ENTITY)new WatermarkAction((JSONObject)args[0]);
        }

        @Override
        public <RESULT> RESULT invokeStaticMethod(String action, Object[] args) throws Exception {
            return null;
        }
    }
}
