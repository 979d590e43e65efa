/*
 * Every object kind takes its name from one shared counter, and bindings are kept per thread,
 * whereas GLES numbers each kind apart and keeps bindings per EGL context.
 */
package stubs.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the GPU (media device layer, not app code): a software model of the GLES 2.0 objects
 * the app uses (textures, framebuffers, shaders, programs) that lets pictures flow through the
 * render pipeline. A draw call does not run the shaders: it copies the picture that the program
 * samples (the texture bound to its "uTexture" sampler, or the first sampler it declares) into the
 * texture of the bound framebuffer, scaled to its size; a program with SamplerY/SamplerU/SamplerV
 * converts its three luminance planes from YUV to RGBA. So effects and filters run their GL calls
 * but leave the picture unchanged. Pixel rows keep the order they were uploaded in.
 */
public final class SoftGL {

    private static final int GL_COLOR_BUFFER_BIT = 0x4000;
    private static final int GL_LUMINANCE = 0x1909;
    private static final int GL_ALPHA = 0x1906;
    private static final int GL_RGB = 0x1907;
    private static final int GL_TEXTURE0 = 0x84C0;
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private static final int GL_FRAGMENT_SHADER = 0x8B30;
    private static final Pattern SAMPLER = Pattern.compile("uniform\\s+(?:lowp\\s+|mediump\\s+|highp\\s+)?(sampler2D|samplerExternalOES)\\s+(\\w+)");

    static final class Texture {
        int width;
        int height;
        int channels = 4;
        byte[] data;
        boolean external;
    }

    static final class Program {
        final List<Integer> shaders = new ArrayList<>();
        final List<String> samplers = new ArrayList<>();
        final Map<String, Integer> samplerUnits = new HashMap<>();
        String source = "";
    }

    static final class State {
        int activeUnit;
        final int[] boundTextures = new int[32];
        int framebuffer;
        int program;
        final float[] clearColor = new float[4];
    }

    private static final Object LOCK = new Object();
    private static int nextId = 1;
    private static final Map<Integer, Texture> textures = new HashMap<>();
    private static final Map<Integer, Integer> framebuffers = new HashMap<>();
    private static final Map<Integer, Integer> shaderTypes = new HashMap<>();
    private static final Map<Integer, String> shaderSources = new HashMap<>();
    private static final Map<Integer, Program> programs = new HashMap<>();
    private static final Map<Integer, Object[]> uniforms = new HashMap<>();
    private static final Map<String, Integer> uniformIds = new HashMap<>();
    private static final ThreadLocal<State> STATE = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    private SoftGL() {
    }

    private static int newId() {
        return nextId++;
    }

    // ---- object creation

    public static void genTextures(int n, int[] ids, int offset) {
        synchronized (LOCK) {
            for (int i = 0; i < n; i++) {
                int id = newId();
                textures.put(id, new Texture());
                ids[offset + i] = id;
            }
        }
    }

    public static void deleteTextures(int n, int[] ids, int offset) {
        synchronized (LOCK) {
            for (int i = 0; i < n && offset + i < ids.length; i++) {
                textures.remove(ids[offset + i]);
            }
        }
    }

    public static void genFramebuffers(int n, int[] ids, int offset) {
        synchronized (LOCK) {
            for (int i = 0; i < n; i++) {
                int id = newId();
                framebuffers.put(id, 0);
                ids[offset + i] = id;
            }
        }
    }

    public static void genNames(int n, int[] ids, int offset) {
        synchronized (LOCK) {
            for (int i = 0; i < n; i++) {
                ids[offset + i] = newId();
            }
        }
    }

    public static void genNames(int n, IntBuffer ids) {
        synchronized (LOCK) {
            for (int i = 0; i < n; i++) {
                ids.put(ids.position() + i, newId());
            }
        }
    }

    public static void deleteFramebuffers(int n, int[] ids, int offset) {
        synchronized (LOCK) {
            for (int i = 0; i < n && offset + i < ids.length; i++) {
                framebuffers.remove(ids[offset + i]);
            }
        }
    }

    public static int createShader(int type) {
        synchronized (LOCK) {
            int id = newId();
            shaderTypes.put(id, type);
            shaderSources.put(id, "");
            return id;
        }
    }

    public static void shaderSource(int shader, String source) {
        synchronized (LOCK) {
            shaderSources.put(shader, source == null ? "" : source);
        }
    }

    public static int createProgram() {
        synchronized (LOCK) {
            int id = newId();
            programs.put(id, new Program());
            return id;
        }
    }

    /**
     * The shader's source is read at attach time, so a shaderSource call after attachShader never
     * reaches the program, while GLES uses the source given at compile time.
     */
    public static void attachShader(int program, int shader) {
        synchronized (LOCK) {
            Program p = programs.get(program);
            if (p == null) {
                return;
            }
            p.shaders.add(shader);
            Integer type = shaderTypes.get(shader);
            String source = shaderSources.get(shader);
            if (source == null) {
                return;
            }
            p.source += source;
            if (type != null && type == GL_FRAGMENT_SHADER) {
                Matcher matcher = SAMPLER.matcher(source);
                while (matcher.find()) {
                    p.samplers.add(matcher.group(2));
                }
            }
        }
    }

    /**
     * The program is removed at once, so a later draw with it still in use does nothing, whereas
     * GLES defers deleting a program while it is current.
     */
    public static void deleteProgram(int program) {
        synchronized (LOCK) {
            programs.remove(program);
        }
    }

    public static boolean isShader(int shader) {
        synchronized (LOCK) {
            return shaderTypes.containsKey(shader);
        }
    }

    public static boolean isProgram(int program) {
        synchronized (LOCK) {
            return programs.containsKey(program);
        }
    }

    /**
     * Any whole-word match in the attached source, comments included, gives a location, where GLES
     * gives -1 for uniforms that are not active.
     */
    public static int getUniformLocation(int program, String name) {
        synchronized (LOCK) {
            Program p = programs.get(program);
            if (p == null || name == null || !Pattern.compile("\\b" + Pattern.quote(name) + "\\b").matcher(p.source).find()) {
                return -1;
            }
            String key = program + ":" + name;
            Integer id = uniformIds.get(key);
            if (id == null) {
                id = newId();
                uniformIds.put(key, id);
                uniforms.put(id, new Object[]{program, name});
            }
            return id;
        }
    }

    /**
     * Locations are the name's hash modulo 8, so two attributes can share one, where GLES gives
     * each active attribute its own.
     */
    public static int getAttribLocation(int program, String name) {
        synchronized (LOCK) {
            Program p = programs.get(program);
            if (p == null || name == null || !p.source.contains(name)) {
                return -1;
            }
            return Math.abs(name.hashCode() % 8);
        }
    }

    public static void uniform1i(int location, int value) {
        synchronized (LOCK) {
            Object[] uniform = uniforms.get(location);
            if (uniform == null) {
                return;
            }
            Program p = programs.get((Integer) uniform[0]);
            if (p != null) {
                p.samplerUnits.put((String) uniform[1], value);
            }
        }
    }

    // ---- state

    public static void activeTexture(int unit) {
        // Units out of range are clamped to 0..31, where GLES raises GL_INVALID_ENUM and leaves
        // the active unit unchanged.
        STATE.get().activeUnit = Math.max(0, Math.min(31, unit - GL_TEXTURE0));
    }

    /**
     * One binding per unit serves every target, where GLES keeps 2D, cube map and external
     * bindings apart, and a name not from genTextures gets no storage, while GLES creates the
     * texture on bind.
     */
    public static void bindTexture(int target, int texture) {
        State state = STATE.get();
        state.boundTextures[state.activeUnit] = texture;
        if (target == GL_TEXTURE_EXTERNAL_OES && texture > 0) {
            synchronized (LOCK) {
                Texture t = textures.get(texture);
                if (t != null) {
                    t.external = true;
                }
            }
        }
    }

    public static void bindFramebuffer(int framebuffer) {
        STATE.get().framebuffer = framebuffer;
    }

    /**
     * Only framebuffers from genFramebuffers take an attachment, while GLES also creates one when
     * an unused name is bound.
     */
    public static void framebufferTexture2D(int texture) {
        State state = STATE.get();
        synchronized (LOCK) {
            if (framebuffers.containsKey(state.framebuffer)) {
                framebuffers.put(state.framebuffer, texture);
            }
        }
    }

    public static void useProgram(int program) {
        STATE.get().program = program;
    }

    public static void clearColor(float r, float g, float b, float a) {
        float[] c = STATE.get().clearColor;
        c[0] = r;
        c[1] = g;
        c[2] = b;
        c[3] = a;
    }

    // ---- pixel data

    private static int channelsOf(int format) {
        if (format == GL_LUMINANCE || format == GL_ALPHA) {
            return 1;
        }
        return 4;
    }

    /**
     * glTexImage2D on the texture bound to the active unit.
     */
    public static void texImage2D(int width, int height, int format, Buffer pixels) {
        State state = STATE.get();
        synchronized (LOCK) {
            Texture t = textures.get(state.boundTextures[state.activeUnit]);
            if (t == null) {
                return;
            }
            t.width = width;
            t.height = height;
            t.channels = channelsOf(format);
            t.data = new byte[width * height * t.channels];
            if (pixels instanceof ByteBuffer) {
                readInto((ByteBuffer) pixels, format, t.data, width * height);
            }
        }
    }

    /**
     * Reading starts at index 0 with rows taken tightly packed, while Android's GLES20 binding
     * starts at the buffer's position and GLES pads rows to GL_UNPACK_ALIGNMENT, four bytes by
     * default.
     */
    private static void readInto(ByteBuffer source, int format, byte[] target, int pixelCount) {
        ByteBuffer buffer = source.duplicate();
        buffer.position(0);
        if (format == GL_RGB) {
            for (int i = 0; i < pixelCount && buffer.remaining() >= 3; i++) {
                target[i * 4] = buffer.get();
                target[i * 4 + 1] = buffer.get();
                target[i * 4 + 2] = buffer.get();
                target[i * 4 + 3] = (byte) 0xff;
            }
        } else {
            buffer.get(target, 0, Math.min(buffer.remaining(), target.length));
        }
    }

    public static void texSubImage2D(int x, int y, int width, int height, int format, Buffer pixels) {
        if (!(pixels instanceof ByteBuffer)) {
            return;
        }
        State state = STATE.get();
        synchronized (LOCK) {
            Texture t = textures.get(state.boundTextures[state.activeUnit]);
            if (t == null || t.data == null) {
                return;
            }
            byte[] region = new byte[width * height * t.channels];
            readInto((ByteBuffer) pixels, format, region, width * height);
            // Parts past the texture's edge are clipped here, while GLES rejects such a region
            // with GL_INVALID_VALUE.
            for (int row = 0; row < height && y + row < t.height; row++) {
                int count = Math.min(width, t.width - x) * t.channels;
                if (count > 0) {
                    System.arraycopy(region, row * width * t.channels, t.data, ((y + row) * t.width + x) * t.channels, count);
                }
            }
        }
    }

    /**
     * Uploads an ARGB picture (GLUtils.texImage2D with a Bitmap) to the bound texture.
     */
    public static void texImageArgb(int[] argb, int width, int height) {
        texImage2D(width, height, 0x1908, ByteBuffer.wrap(Pixels.argbToRgba(argb)));
    }

    public static void texSubImageArgb(int x, int y, int[] argb, int width, int height) {
        texSubImage2D(x, y, width, height, 0x1908, ByteBuffer.wrap(Pixels.argbToRgba(argb)));
    }

    /**
     * glCopyTexSubImage2D: copies from the bound framebuffer into the bound texture.
     */
    public static void copyTexSubImage2D(int xOffset, int yOffset, int x, int y, int width, int height) {
        State state = STATE.get();
        synchronized (LOCK) {
            Texture source = framebufferTexture(state.framebuffer);
            Texture target = textures.get(state.boundTextures[state.activeUnit]);
            if (source == null || source.data == null || target == null) {
                return;
            }
            if (target.data == null) {
                target.width = width;
                target.height = height;
                target.channels = 4;
                target.data = new byte[width * height * 4];
            }
            byte[] rgba = rgbaOf(source);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int sx = x + col;
                    int sy = y + row;
                    int tx = xOffset + col;
                    int ty = yOffset + row;
                    if (sx < source.width && sy < source.height && tx < target.width && ty < target.height) {
                        System.arraycopy(rgba, (sy * source.width + sx) * 4, target.data, (ty * target.width + tx) * 4, 4);
                    }
                }
            }
        }
    }

    private static Texture framebufferTexture(int framebuffer) {
        Integer texture = framebuffers.get(framebuffer);
        return texture == null ? null : textures.get(texture);
    }

    private static byte[] rgbaOf(Texture t) {
        if (t.channels == 4) {
            return t.data;
        }
        byte[] out = new byte[t.width * t.height * 4];
        for (int i = 0; i < t.width * t.height; i++) {
            out[i * 4] = t.data[i];
            out[i * 4 + 1] = t.data[i];
            out[i * 4 + 2] = t.data[i];
            out[i * 4 + 3] = (byte) 0xff;
        }
        return out;
    }

    /**
     * The whole attached texture is filled, ignoring the scissor box and color mask that GLES
     * applies, and framebuffer 0 is never cleared.
     */
    public static void clear(int mask) {
        State state = STATE.get();
        if ((mask & GL_COLOR_BUFFER_BIT) == 0) {
            return;
        }
        synchronized (LOCK) {
            Texture t = framebufferTexture(state.framebuffer);
            if (t == null || t.width <= 0 || t.height <= 0) {
                return;
            }
            t.channels = 4;
            t.data = new byte[t.width * t.height * 4];
            byte r = (byte) Math.round(state.clearColor[0] * 255);
            byte g = (byte) Math.round(state.clearColor[1] * 255);
            byte b = (byte) Math.round(state.clearColor[2] * 255);
            byte a = (byte) Math.round(state.clearColor[3] * 255);
            for (int i = 0; i < t.width * t.height; i++) {
                t.data[i * 4] = r;
                t.data[i * 4 + 1] = g;
                t.data[i * 4 + 2] = b;
                t.data[i * 4 + 3] = a;
            }
        }
    }

    /**
     * The draw call: the sampled picture goes into the bound framebuffer's texture.
     */
    public static void draw() {
        State state = STATE.get();
        synchronized (LOCK) {
            Texture target = framebufferTexture(state.framebuffer);
            Program program = programs.get(state.program);
            if (target == null || program == null) {
                return;
            }
            byte[] rgba;
            int width;
            int height;
            if (program.samplers.contains("SamplerY") && program.samplers.contains("SamplerU")
                    && program.samplers.contains("SamplerV")) {
                Texture y = sampled(state, program, "SamplerY");
                Texture u = sampled(state, program, "SamplerU");
                Texture v = sampled(state, program, "SamplerV");
                if (y == null || u == null || v == null || y.data == null || u.data == null || v.data == null) {
                    return;
                }
                width = y.width & ~1;
                height = y.height & ~1;
                byte[] i420 = new byte[Pixels.i420Size(width, height)];
                for (int row = 0; row < height; row++) {
                    System.arraycopy(y.data, row * y.width, i420, row * width, width);
                }
                int cw = width / 2;
                int ch = height / 2;
                for (int row = 0; row < ch && row < u.height; row++) {
                    System.arraycopy(u.data, row * u.width, i420, width * height + row * cw, Math.min(cw, u.width));
                    System.arraycopy(v.data, row * v.width, i420, width * height + cw * ch + row * cw, Math.min(cw, v.width));
                }
                rgba = Pixels.i420ToRgba(i420, width, height);
            } else {
                String name = program.samplers.contains("uTexture") ? "uTexture"
                        : (program.samplers.isEmpty() ? null : program.samplers.get(0));
                Texture source = name == null ? textures.get(state.boundTextures[0]) : sampled(state, program, name);
                if (source == null || source.data == null || source.external || source == target) {
                    return;
                }
                rgba = rgbaOf(source);
                width = source.width;
                height = source.height;
            }
            if (target.width <= 0 || target.height <= 0) {
                target.width = width;
                target.height = height;
            }
            target.channels = 4;
            target.data = Pixels.scaleRgba(rgba, width, height, target.width, target.height).clone();
        }
    }

    private static Texture sampled(State state, Program program, String sampler) {
        Integer unit = program.samplerUnits.get(sampler);
        int index = unit == null ? 0 : Math.max(0, Math.min(31, unit));
        return textures.get(state.boundTextures[index]);
    }

    /**
     * glReadPixels from the bound framebuffer (RGBA).
     */
    public static void readPixels(int x, int y, int width, int height, Buffer pixels) {
        if (!(pixels instanceof ByteBuffer)) {
            return;
        }
        byte[] region = readRgba(STATE.get().framebuffer, x, y, width, height);
        ByteBuffer out = ((ByteBuffer) pixels).duplicate();
        out.position(0);
        out.put(region, 0, Math.min(region.length, out.remaining()));
    }

    private static byte[] readRgba(int framebuffer, int x, int y, int width, int height) {
        byte[] region = new byte[width * height * 4];
        synchronized (LOCK) {
            Texture t = framebufferTexture(framebuffer);
            if (t == null || t.data == null) {
                return region;
            }
            byte[] rgba = rgbaOf(t);
            for (int row = 0; row < height && y + row < t.height; row++) {
                int count = Math.min(width, t.width - x);
                if (count > 0) {
                    System.arraycopy(rgba, ((y + row) * t.width + x) * 4, region, row * width * 4, count * 4);
                }
            }
        }
        return region;
    }

    // ---- used by the FFmpeg native stand-in

    /**
     * Frame.toTexture: uploads an RGBA picture, into textureId or a new texture when it is -1.
     */
    public static int uploadRgba(int textureId, byte[] rgba, int width, int height) {
        synchronized (LOCK) {
            Texture t = textureId > 0 ? textures.get(textureId) : null;
            if (t == null) {
                textureId = newId();
                t = new Texture();
                textures.put(textureId, t);
            }
            t.width = width;
            t.height = height;
            t.channels = 4;
            t.data = rgba.clone();
            return textureId;
        }
    }

    /**
     * Frame.gatherFromGl: the picture of a framebuffer, scaled to width x height.
     */
    public static byte[] readFramebuffer(int framebuffer, int width, int height) {
        synchronized (LOCK) {
            Texture t = framebufferTexture(framebuffer);
            if (t == null) {
                t = textures.get(framebuffer);
            }
            if (t == null || t.data == null) {
                return null;
            }
            return Pixels.scaleRgba(rgbaOf(t), t.width, t.height, width, height);
        }
    }
}
