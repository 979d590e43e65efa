/*
 * Mutable music url and start offset, with no validation.
 */
package com.zenvelor.core.struct;

/**
 * 上报用的配乐信息，music_start为毫秒。
 */
public class MusicInfo {
    public String url;
    public long music_start;
}
