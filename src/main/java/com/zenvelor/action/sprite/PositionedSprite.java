/*
 * SpriteBase around a given texture with setters for anchor and transform; GifSprite sets both
 * before each buildBuffer call.
 */
package com.zenvelor.action.sprite;

import com.zenvelor.core.struct.TextureBundle;

public class PositionedSprite extends SpriteBase {
    protected float width;
    protected float height;

    public PositionedSprite(TextureBundle texture) throws Exception {
        this.texture = texture;
        // Copied from the texture's size; buildBuffer reads the texture directly.
        width = texture.width;
        height = texture.height;
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public void setTransform(float translateX, float translateY, float rotation, float scaleX, float scaleY) {
        this.translateX = translateX;
        this.translateY = translateY;
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
