/*
 * Singleton that writes RenderContext's package-private fields. Each method returns silently when
 * the context is null and otherwise writes the field directly. Most setters assign, but
 * setNextTimestamp and setRenderAbsoluteTime add to the current value, and
 * setNextTimestampToSeekTime and setSeekAbsoluteTime assign to rebase those same fields. stop
 * resets sizes, timestamps and stage or action counters but keeps textures and deltaTime; clear
 * also empties every texture map.
 */
package com.zenvelor.core.struct;

public class RenderContextHelper {
    private static final RenderContextHelper instance = new RenderContextHelper();

    private RenderContextHelper() {

    }

    /**
     * owner must be non-null, since getClass throws NullPointerException on null. Its class name
     * is otherwise unused, and every caller gets the same eagerly built instance.
     */
    public static synchronized RenderContextHelper getInstance(Object owner) {
        owner.getClass().getName();
        return instance;
    }

    public void setOutputWidth(RenderContext context, int outputWidth) {
        if (context == null) {
            return;
        }
        context.outputWidth = outputWidth;
    }

    public void setOutputHeight(RenderContext context, int outputHeight) {
        if (context == null) {
            return;
        }
        context.outputHeight = outputHeight;
    }

    public void setRawWidth(RenderContext context, int realWidth) {
        if (context == null) {
            return;
        }
        context.rawWidth = realWidth;
    }

    public void setRawHeight(RenderContext context, int realHeight) {
        if (context == null) {
            return;
        }
        context.rawHeight = realHeight;
    }

    public void setRawDegree(RenderContext context, int realDegree) {
        if (context == null) {
            return;
        }
        context.rawDegree = realDegree;
    }

    public void setLastTimestamp(RenderContext context, long lastTimestamp) {
        if (context == null) {
            return;
        }
        context.lastTimestamp = lastTimestamp;
    }

    public void setTimestamp(RenderContext context, long timestamp) {
        if (context == null) {
            return;
        }
        context.timestamp = timestamp;
    }

    // 注意，传入此方法的参数为dt，非时间戳
    public void setNextTimestamp(RenderContext context, long nextDeltaTime) {
        if (context == null) {
            return;
        }
        // Accumulates: starting from 0, two calls with 33 leave nextTimestamp at 66. Only
        // setNextTimestampToSeekTime or a reset sets it back.
        context.nextTimestamp += nextDeltaTime;
    }

    // 注意，传入此方法的参数为seekTime，非时间戳，所以直接赋值，不用累加
    public void setNextTimestampToSeekTime(RenderContext context, long curSumNextTime) {
        if (context == null) {
            return;
        }
        context.nextTimestamp = curSumNextTime;
    }

    public void setStageIndex(RenderContext context, int stageIndex) {
        if (context == null) {
            return;
        }
        context.stageIndex = stageIndex;
    }

    public void setDeltaTime(RenderContext context, long deltaTime) {
        if (context == null) {
            return;
        }
        context.deltaTime = deltaTime;
    }

    public void setStageSize(RenderContext context, int stageSize) {
        if (context == null) {
            return;
        }
        context.stageSize = stageSize;
    }

    // 累加renderAbsoluteDur，存的是真实时间增量
    public void setRenderAbsoluteTime(RenderContext context, long renderAbsoluteDur) {
        if (context == null) {
            return;
        }
        // Adds to the stored value. After a reset that value is the -1 sentinel, so a first call
        // with 40 leaves 39 unless setSeekAbsoluteTime set a base first.
        context.renderAbsoluteDur += renderAbsoluteDur;
    }

    // 存储seek后的时间值
    public void setSeekAbsoluteTime(RenderContext context, long seekAbsoluteDur) {
        if (context == null) {
            return;
        }
        // Assigns outright, replacing either the sentinel or any accumulated total.
        context.renderAbsoluteDur = seekAbsoluteDur;
    }

    public void setActionIndex(RenderContext context, int actionIndex) {
        if (context == null) {
            return;
        }
        context.actionIndex = actionIndex;
    }

    public void setActionSize(RenderContext context, int actionSize) {
        if (context == null) {
            return;
        }
        context.actionSize = actionSize;
    }

    public void setDefaultTexture(RenderContext context, TextureBundle textureBundle) {
        // A null bundle is ignored rather than stored, so these setters never put null into the
        // maps.
        if (context == null || textureBundle == null) {
            return;
        }
        // Uses the key "" that getTexture reads for the default type, replacing any earlier
        // default bundle.
        context.textures.get(RenderContext.TEXTURE_TYPE_DEFAULT).put("", textureBundle);
    }

    public void setTexture(RenderContext context, String type, String uniqueId, TextureBundle textureBundle) {
        if (context == null || textureBundle == null) {
            return;
        }
        // type must be one of RenderContext's type names. Otherwise textures.get returns null and
        // put throws NullPointerException, which this method does not catch.
        context.textures.get(type).put(uniqueId, textureBundle);
    }

    public void clearTexture(RenderContext context, String type, String uniqueId) {
        if (context == null) {
            return;
        }
        // Same type rule as setTexture; removing an id that is not present changes nothing.
        context.textures.get(type).remove(uniqueId);
    }

    public void stop(RenderContext context) {
        if (context == null) {
            return;
        }
        context.resetState();
    }

    public void clear(RenderContext context) {
        if (context == null) {
            return;
        }
        context.clearAll();
    }
}
