package com.common.gmacs.core;

public class MediaToolManager implements IMediaToolManager {
    public interface VideoCompressListener {
    }
    public interface VideoCompressProxy {
    }
}
