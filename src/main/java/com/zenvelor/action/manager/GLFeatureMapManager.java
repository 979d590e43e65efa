/*
 * Records parameter changes applied to Configurable actions during playback, keyed by action id
 * and feature key, and later asks those actions to persist their settings. updateCertainFeature
 * forwards the change to the action first and records the value only if that call succeeds.
 * saveCertainFeature calls saveUpdateToConfig only for actions with at least one recorded change.
 * Both prepare and releaseAll clear every record.
 */
package com.zenvelor.action.manager;

import com.zenvelor.action.BaseAction;
import com.zenvelor.action.Configurable;
import com.zenvelor.core.util.LogUtils;

import java.util.HashMap;

/**
 * 记录可调参数Action（Configurable）在播放中被改过的参数，按Action id与功能key保存最新的值，
 * 生成最终配置时写回Action的Json。
 */
public class GLFeatureMapManager {

    private static final String TAG = "GLFeatureMapManager";
    private static GLFeatureMapManager instance;

    /**
     * Maps an action id to a map from feature key to its latest value; setting the same key again
     * overwrites the earlier value.
     */
    private final HashMap<String, HashMap<String, String>> features = new HashMap<>();

    private GLFeatureMapManager() {
    }

    public static synchronized GLFeatureMapManager getInstance() {
        if (instance == null) {
            instance = new GLFeatureMapManager();
        }
        return instance;
    }

    public synchronized void prepare() {
        features.clear();
    }

    /**
     * 把功能参数交给Action；Action不可配置时忽略。
     */
    public synchronized void updateCertainFeature(BaseAction action, String feature, String value) {
        // Actions that are not Configurable, and null feature keys, are skipped without recording
        // anything.
        if (!(action instanceof Configurable) || feature == null) {
            return;
        }
        try {
            ((Configurable) action).updateFeature(feature, value);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; the failure is logged and nothing is recorded, so
            // this value alone cannot trigger a later save.
            LogUtils.e(TAG, "updateFeature " + feature + "=" + value + " failed: " + e.getMessage());
            return;
        }
        HashMap<String, String> actionFeatures = features.get(action.getActionId());
        if (actionFeatures == null) {
            actionFeatures = new HashMap<>();
            features.put(action.getActionId(), actionFeatures);
        }
        actionFeatures.put(feature, value);
    }

    /**
     * 有调整过的参数时，让Action把当前参数写回自己的配置Json。
     */
    public synchronized void saveCertainFeature(BaseAction action) {
        // Skipped when no change has been recorded for this action id since the last prepare or
        // releaseAll.
        if (!(action instanceof Configurable) || !features.containsKey(action.getActionId())) {
            return;
        }
        try {
            ((Configurable) action).saveUpdateToConfig();
        } catch (Exception e) {
            // Save errors are logged and swallowed, and the recorded values stay in the map.
            LogUtils.e(TAG, "saveUpdateToConfig failed: " + e.getMessage());
        }
    }

    public synchronized void releaseAll() {
        features.clear();
    }
}
