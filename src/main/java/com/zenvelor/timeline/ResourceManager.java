/*
 * Lazily created process-wide singleton that keeps resources in id-keyed concurrent maps: videos,
 * images, audios and animations hold ResourceEntry objects, and files holds TextOverlay objects.
 * Entries come from the parse methods, which throw when an entry cannot be built, or from
 * registerVideo. A later entry with the same id replaces the earlier one.
 */
package com.zenvelor.timeline;

import com.zenvelor.core.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 进程内的资源表：时间轴配置里出现的资源按id登记，分层按id取文件路径。
 * 以"#"开头的id是共享资源，由外部用registerVideo等事先登记，配置中只引用id。
 */
public class ResourceManager {

    private static final String TAG = "ResourceManager";
    private static ResourceManager instance;

    private final ConcurrentHashMap<String, ResourceEntry> videos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ResourceEntry> images = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ResourceEntry> audios = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ResourceEntry> animations = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TextOverlay> files = new ConcurrentHashMap<>();

    private ResourceManager() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * 登记一个视频资源，同id的旧登记被替换。
     */
    public void registerVideo(String id, String path) {
        // Any failure, including a null id, is logged rather than thrown, and nothing is
        // registered.
        try {
            videos.put(id, new ResourceEntry(id, path));
        } catch (Exception e) {
            LogUtils.e(TAG, "registerVideo " + id + " failed: " + e.getMessage());
        }
    }

    public void parseVideo(JSONObject json) throws Exception {
        // A missing or empty id makes the ResourceEntry constructor throw, so nothing is stored
        // and the exception reaches the caller.
        ResourceEntry entry = new ResourceEntry(json);
        videos.put(entry.id, entry);
    }

    public void parseImage(JSONObject json) throws Exception {
        ResourceEntry entry = new ResourceEntry(json);
        images.put(entry.id, entry);
    }

    public void parseAudio(JSONObject json) throws Exception {
        ResourceEntry entry = new ResourceEntry(json);
        audios.put(entry.id, entry);
    }

    /**
     * 文案资源（文字内容、字号、颜色等）。
     */
    public void parseFile(JSONObject json) throws Exception {
        TextOverlay overlay = new TextOverlay(json);
        files.put(overlay.id, overlay);
    }

    /**
     * 动态贴纸（GIF）资源。
     */
    public void parseText(JSONObject json) throws Exception {
        // Entries parsed here go into the animations map.
        ResourceEntry entry = new ResourceEntry(json);
        animations.put(entry.id, entry);
    }

    public ResourceEntry getVideo(String id) {
        // ConcurrentHashMap rejects null keys with an exception, so a null id returns null before
        // any lookup.
        return id == null ? null : videos.get(id);
    }

    public ResourceEntry getImage(String id) {
        return id == null ? null : images.get(id);
    }

    public ResourceEntry getAudio(String id) {
        return id == null ? null : audios.get(id);
    }

    public TextOverlay getFile(String id) {
        return id == null ? null : files.get(id);
    }
}
