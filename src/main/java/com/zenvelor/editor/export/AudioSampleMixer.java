package com.zenvelor.editor.export;

/**
 * @Description: 音频混合
 */
public class AudioSampleMixer {

    /**
     * Scales in place and returns the same array. A volume of exactly 1, a null array or an empty
     * array are returned untouched. The cast truncates toward zero.
     */
    public static short[] scaleVolume(float vol, short[] audPcmShort) {
        if (vol != 1 && audPcmShort != null && audPcmShort.length > 0) {
            for (int i = 0; i < audPcmShort.length; i++) {
                audPcmShort[i] = (short) (audPcmShort[i] * vol);
            }
        }
        return audPcmShort;
    }

    /**
     * Returns null for no input, and the first array itself, not a copy, when there is only one.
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
            newdata[i] = (short) ((audPcmShorts[0][i] < 0 && audPcmShorts[1][i] < 0) ? audPcmShorts[0][i] + audPcmShorts[1][i] - audPcmShorts[0][i] * audPcmShorts[1][i] / Short.MIN_VALUE : audPcmShorts[0][i] + audPcmShorts[1][i]
                    - audPcmShorts[0][i] * audPcmShorts[1][i] / Short.MAX_VALUE);
        }
        return newdata;
    }


}
