/*
 * Declares an image-loading interface that adds nothing beyond ImageEngine's own members.
 */
package com.valmevio.imagepickerimpl.lib.services

import com.luck.picture.lib.engine.ImageEngine

interface ImageLoadEngine:ImageEngine{
}
