/*
 * Receives captured audio as 16-bit short samples or as raw bytes, and reports errors.
 */
package com.zenvelor.core;

/**
 * 音频采集的输出：按采集格式给出short或byte样本，或报告错误。
 */
public interface IAudioListener {

    void onAudioOutput(short[] data, int length);

    void onAudioOutput(byte[] data, int length);

    void onAudioError(int code, String msg);
}
