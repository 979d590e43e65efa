/*
 * Mutable export parameters; frameRate is a double, so fractional rates fit.
 */
package com.zenvelor.core.struct;

/**
 * 导出编码器需要的源信息：输出尺寸、帧率与音频参数。
 */
public class ExportInfo {
    public int videoOutputWidth;
    public int videoOutputHeight;
    public double frameRate;
    public int sampleAudioRateInHz;
    public int audioChannels;
}
