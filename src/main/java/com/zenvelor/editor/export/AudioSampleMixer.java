/*
 * Static helpers for 16-bit PCM sample arrays: scaleVolume scales one buffer in place, and mix
 * combines several buffers into one.
 */
package com.zenvelor.editor.export;

/**
 * @Description: 音频混合
 */
public class AudioSampleMixer {

    /**
     * Scales the given array in place and returns the same array. Results are clamped to the short
     * range: 20000 at volume 2 gives 40000, which becomes 32767. A volume of 1, null or an empty
     * array is returned untouched.
     */
    public static short[] scaleVolume(float vol, short[] audPcmShort) {
        if (vol != 1 && audPcmShort != null && audPcmShort.length > 0) {
            for (int i = 0; i < audPcmShort.length; i++) {
                audPcmShort[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, audPcmShort[i] * vol));
            }
        }
        return audPcmShort;
    }

    /**
     * Null or empty input gives null, and a single source is returned as is, not copied. The
     * output has the length of the longest source, with shorter sources read as 0 past their end.
     */
    public static short[] mix(short[][] audPcmShorts) {
        if (audPcmShorts == null || audPcmShorts.length == 0) {
            return null;
        }
        if (audPcmShorts.length == 1) {
            return audPcmShorts[0];
        }
        int maxlen = audPcmShorts[0].length;
        for (short[] item : audPcmShorts) {
            maxlen = Math.max(maxlen, item.length);
        }
        int srcnum = audPcmShorts.length;
        short[] newdata = new short[maxlen];
        for (int i = 0; i < maxlen; i++) {
            int a = i < audPcmShorts[0].length ? audPcmShorts[0][i] : 0;
            for (int k = 1; k < srcnum; k++) {
                int b = i < audPcmShorts[k].length ? audPcmShorts[k][i] : 0;
                // Folds each source into the running value with an integer soft-mix. With a = b =
                // 16384: 32768 - 268435456/32767 (= 8192) gives 24576. With both at -16384 the
                // MIN_VALUE branch gives -24576.
                a = (a < 0 && b < 0) ? a + b - a * b / Short.MIN_VALUE : a + b
                        - a * b / Short.MAX_VALUE;
            }
            newdata[i] = (short) a;
        }
        return newdata;
    }


}
