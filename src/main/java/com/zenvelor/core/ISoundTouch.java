/*
 * Tempo contract: set a tempo, pass short sample chunks through processChunk, then close.
 */
package com.zenvelor.core;

/**
 * 变速不变调的音频处理组件，按"SoundTouch"注册到EntityGeneratorProtocol。
 */
public interface ISoundTouch {

    void setTempo(float tempo);

    short[] processChunk(short[] input, int length);

    void close();
}
