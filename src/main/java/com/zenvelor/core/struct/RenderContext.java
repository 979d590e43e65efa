/*
 * Per-render state: output size, raw input size and rotation, three timestamps, an absolute render
 * duration, stage and action progress, and a texture registry keyed first by type name and then by
 * unique id. Fields are package-private and written through RenderContextHelper, while this class
 * offers getters and lookups. The constructor runs clearAll, so an inner map exists for each of
 * the seven type names before any texture is stored.
 */
package com.zenvelor.core.struct;

import java.util.HashMap;

public class RenderContext {

    public static final String TEXTURE_TYPE_DEFAULT = "default";
    public static final String TEXTURE_TYPE_INPUT = "input";
    public static final String TEXTURE_TYPE_STAGE = "stage";
    public static final String TEXTURE_TYPE_ACTION = "action";
    public static final String TEXTURE_TYPE_IMAGE = "image";
    public static final String TEXTURE_TYPE_GIF = "gif";
    public static final String TEXTURE_TYPE_TEXT = "text";
    /**
     * clearAll and isTypeAvailable both walk this array, so a new TEXTURE_TYPE constant missing
     * from it gets no inner map and is reported as unavailable.
     */
    private static final String[] typeNames = new String[] {
            TEXTURE_TYPE_DEFAULT, TEXTURE_TYPE_INPUT, TEXTURE_TYPE_STAGE, TEXTURE_TYPE_ACTION,
            TEXTURE_TYPE_IMAGE, TEXTURE_TYPE_GIF, TEXTURE_TYPE_TEXT };

    int outputWidth = 0;
    int outputHeight = 0;

    int rawWidth = 0;
    int rawHeight = 0;
    int rawDegree = 0;

    long lastTimestamp = 0;
    long timestamp = 0;
    long nextTimestamp = 0;

    int stageIndex = 0;
    int stageSize = 0;
    int actionIndex = 0;
    int actionSize = 0;

    /**
     * -1 is a sentinel meaning no absolute duration has been set, and getRenderAbsoluteDur then
     * falls back to timestamp.
     */
    long renderAbsoluteDur = -1;

    /**
     * resetState leaves this field alone, so its value survives stop and clear.
     */
    long deltaTime = 0;

    final HashMap<String, HashMap<String, TextureBundle>> textures = new HashMap<>();

    /**
     * One shared instance, built with -1 and zeros, returned for every failed or missing lookup,
     * so getTexture never returns null.
     */
    private final TextureBundle emptyTexture = new TextureBundle(-1, 0, 0, 0);

    public RenderContext() {
        clearAll();
    }

    void resetState() {
        outputWidth = 0;
        outputHeight = 0;
        rawWidth = 0;
        rawHeight = 0;
        rawDegree = 0;
        lastTimestamp = 0;
        timestamp = 0;
        renderAbsoluteDur = -1;
        nextTimestamp = 0;
        stageIndex = 0;
        stageSize = 0;
        actionIndex = 0;
        actionSize = 0;
    }

    /**
     * On the first call each inner map is created. Later calls clear the existing maps rather than
     * replacing them, so the same map objects stay in the registry.
     */
    void clearAll() {
        resetState();
        for (String typeName : typeNames) {
            HashMap<String, TextureBundle> map = textures.get(typeName);
            if (map == null) {
                textures.put(typeName, new HashMap<String, TextureBundle>());
            } else {
                map.clear();
            }
        }
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getCurRawWidth() {
        return rawWidth;
    }

    public int getCurRawHeight() {
        return rawHeight;
    }

    public int getCurRawDegree() {
        return rawDegree;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }

    public long getRenderAbsoluteDur() {
        // With the sentinel still in place and timestamp 500, this returns 500; once a duration of
        // 1200 is set it returns 1200 whatever the timestamp.
        if (renderAbsoluteDur == -1) {
            return timestamp;
        }
        return renderAbsoluteDur;
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    public int getStageIndex() {
        return stageIndex;
    }

    public int getStageSize() {
        return stageSize;
    }

    public int getActionIndex() {
        return actionIndex;
    }

    public int getActionSize() {
        return actionSize;
    }

    public static boolean isTypeAvailable(String input) {
        for (String typeName : typeNames) {
            if (typeName.equals(input)) {
                return true;
            }
        }
        return false;
    }

    public TextureBundle getDefaultTexture() {
        return getTexture(TEXTURE_TYPE_DEFAULT, "");
    }

    /**
     * For the default type the uniqueId is ignored and the key "" is used. An unknown or null type
     * makes textures.get return null, and the resulting NullPointerException is caught and
     * answered with emptyTexture.
     */
    public TextureBundle getTexture(String type, String uniqueId) {
        TextureBundle texture = null;
        try {
            if (TEXTURE_TYPE_DEFAULT.equals(type)) {
                texture = textures.get(type).get("");
            } else {
                texture = textures.get(type).get(uniqueId);
            }
        } catch (Exception e) {
            return emptyTexture;
        } catch (Throwable e) {
            return emptyTexture;
        }
        return texture == null ? emptyTexture : texture;
    }
}
