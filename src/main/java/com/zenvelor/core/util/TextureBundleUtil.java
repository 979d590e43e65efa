/*
 * Turns images from a file path, a resource id or a Bitmap, and text drawn with a Paint, into
 * OpenGL ES 2.0 textures, each returned as a TextureBundle with its id and pixel size. File images
 * are first turned upright using their EXIF orientation, and the path and resource loaders hand
 * the decoded bitmap to the Bitmap loader. Each upload generates one texture on unit 0, sets
 * nearest minification, linear magnification and clamp-to-edge wrapping, uploads level 0, and
 * throws unless the id is positive. The calls need a thread with a current GL ES context.
 */
package com.zenvelor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenvelor.core.AndroidGlobalResource;
import com.zenvelor.core.struct.TextureBundle;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class TextureBundleUtil
{
    /**
     * Throws when the file is missing or cannot be decoded; otherwise the decoded bitmap ends up
     * recycled after upload.
     */
    public static TextureBundle loadTexture(String imagePath, int texSampler)
            throws Exception
    {
        Bitmap bitmap = null;
        if (new File(imagePath).exists()) {
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        if (bitmap != null) {
            // When rotateBitmap rotates, it recycles the decoded bitmap, and the rotated copy is
            // recycled by the upload.
            return loadTexture(rotateBitmap(bitmap, readPictureDegree(imagePath)), texSampler);
        }
        throw new Exception("图片路径无效：" + imagePath);
    }

    public static TextureBundle loadTexture(Context context, int id, int texSampler)
            throws Exception
    {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmap != null) {
            return loadTexture(bitmap, texSampler);
        }
        throw new Exception("无效图片");
    }

    public static TextureBundle loadTexture(Bitmap bitmap, int texSampler)
            throws Exception
    {
        return loadTexture(bitmap, texSampler, true);
    }

    public static TextureBundle loadTexture(Bitmap bitmap, int texSampler, boolean recycle)
            throws Exception
    {
        // The size is read first because the finally block may recycle the bitmap before the
        // bundle is built.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] textures = new int[1];
        textures[0] = 0;
        try
        {
            // Clears whatever framebuffer is bound to opaque black, as a side effect of every
            // Bitmap upload.
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        catch (Exception e)
        {
            // Rethrown as is; the finally block still recycles the bitmap when recycle is true.
            throw e;
        }
        finally
        {
            if (recycle) {
                bitmap.recycle();
            }
        }
        // Texture names from glGenTextures are positive, so 0 means no texture was made.
        if (textures[0] <= 0) {
            throw new Exception("图片转纹理失败");
        }
        return new TextureBundle(textures[0], width, height, 0);
    }

    /**
     * The string in font is wrapped to max_width pixels, drawn into a bitmap and uploaded. argb
     * gives alpha, red, green and blue, each 0 to 255.
     */
    public static TextureBundle loadFontTexture(String font, int fontSize, int max_width, int[] argb)
            throws Exception
    {
        // For example, 16 sp at a scaledDensity of 2.0 gives 32.5, which becomes 32 px.
        int px = sp2px(AndroidGlobalResource.getApplication(), fontSize);
        Paint paint = new Paint();
        paint.setTextSize(px);
        TextParsing parsing = wrapText(font, max_width, paint);
        int width = parsing.width;
        // Baselines sit at px, 2px and so on, and half a line more leaves room below the last
        // baseline: 3 lines at 32 px give 96 + 16 = 112.
        int height = parsing.lines.length * px + (int)(px * 0.5);
        // Empty text gives width 0, for which createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            throw new Exception("生成文字失败");
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        paint.setAntiAlias(true);
        paint.setARGB(argb[0], argb[1], argb[2], argb[3]);
        int i = 0;
        while (i < parsing.lines.length)
        {
            // Line i is drawn at x 0 with its baseline at (i + 1) * px.
            canvas.drawText(parsing.lines[i], 0.0F, (i + 1) * px, paint);
            i += 1;
        }
        int[] textures = new int[1];
        textures[0] = 0;
        try
        {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // The bitmap is recycled whether or not the upload succeeds.
            bitmap.recycle();
        }
        if (textures[0] <= 0) {
            throw new Exception("文字转纹理失败");
        }
        return new TextureBundle(textures[0], width, height, 0);
    }

    // Splits the text into lines at '\n' or where the measured width would exceed maxWidth
    private static TextParsing wrapText(String text, int maxWidth, Paint paint)
    {
        TextParsing parsing = new TextParsing();
        Vector<String> lines = new Vector<>();
        int length = text.length();
        int start = 0;
        int lineCount = 0;
        int maxLineWidth = 0;
        while (true)
        {
            int end = start;
            int lineWidth = 0;
            boolean newline = false;
            while (end < length)
            {
                if (text.charAt(end) == '\n')
                {
                    // The '\n' is consumed here but left out of the stored line by the end - 1
                    // below.
                    end++;
                    newline = true;
                    break;
                }
                // A character that would overflow is not consumed and starts the next line, unless
                // it is the first on its line. maxLineWidth counts only characters kept on a line.
                lineWidth = (int)(lineWidth + paint.measureText(text, end, end + 1));
                // The running width is truncated to int after each character. With maxWidth 20 and
                // 8 px characters, "abcd" gives 8, 16, then 24 at 'c', so "ab" is stored and 'c'
                // starts the next line.
                if (lineWidth > maxWidth && end > start) {
                    break;
                }
                if (maxLineWidth < lineWidth) {
                    maxLineWidth = lineWidth;
                }
                end++;
            }
            lineCount++;
            if (newline) {
                lines.addElement(text.substring(start, end - 1));
            } else {
                lines.addElement(text.substring(start, end));
            }
            // Text ending in '\n' adds no empty line after it, while empty text gives one empty
            // line with width 0.
            if (end >= length)
            {
                String[] result = new String[lineCount];
                lines.copyInto(result);
                parsing.lines = result;
                parsing.width = maxLineWidth;
                return parsing;
            }
            start = end;
        }
    }

    /**
     * Maps the EXIF rotations to clockwise degrees. Other values, a missing tag or an unreadable
     * file give 0.
     */
    public static int readPictureDegree(String path)
    {
        int orientation;
        try
        {
            // The ExifInterface constructor throws IOException when the file cannot be read, and
            // that case returns 0.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return 0;
        }
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rotates about the centre into a new filtered bitmap and recycles the input, so callers must
     * use only the returned bitmap. The new bitmap covers the rotated bounds, so 90 and 270
     * degrees swap the width and height. A degree of 0 or a null bitmap returns the input
     * unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
    {
        if ((degrees != 0) && (bitmap != null))
        {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return rotated;
        }
        return bitmap;
    }

    public static int sp2px(Context context, float spValue)
    {
        // Rounds to the nearest pixel by adding 0.5 before the int cast truncates.
        return (int)(context.getResources().getDisplayMetrics().scaledDensity * spValue + 0.5F);
    }

    /**
     * Holds the wrapped lines and the widest measured line width in pixels.
     */
    static class TextParsing
    {
        String[] lines;
        int width;
    }
}
