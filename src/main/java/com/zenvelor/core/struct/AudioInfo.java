/*
 * Mutable audio parameters for one track, told apart by stageId.
 */
package com.zenvelor.core.struct;

/**
 * 一个分层的音频参数，stageId用于区分音轨。
 */
public class AudioInfo {
    public String stageId;
    public int sampleRate;
    public int audioChannels;
    public int audioFormat;
}
