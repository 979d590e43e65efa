/*
 * Parses an official-account bottom menu from JSON into flat title and URL lists. Primary entries
 * sit in the primary lists by position. All secondary entries from every menu are appended to one
 * shared pair of lists, and a per-primary index list records which positions belong to which menu.
 * The raw JSON is kept for reuse.
 */
package com.common.gmacs.parse.pubcontact;

import android.text.TextUtils;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 公众号底部菜单。一级菜单按下标排列；getSecondaryContentIndex().get(i) 列出第 i 个一级菜单的
 * 二级菜单在 getSecondaryTitle()/getSecondaryUrl() 中的下标。
 * JSON：{"menus":[{"title","url","subs":[{"title","url"}]}]}。
 */
public class PAFunctionConfig {

    private final ArrayList<String> primaryTitle = new ArrayList<>();
    private final ArrayList<String> primaryUrl = new ArrayList<>();
    private final ArrayList<String> secondaryTitle = new ArrayList<>();
    private final ArrayList<String> secondaryUrl = new ArrayList<>();
    /**
     * Key i holds the secondary-list positions belonging to primary entry i. Every primary entry
     * gets a key, with an empty list when it has no sub-entries.
     */
    private final SparseArray<ArrayList<Integer>> secondaryContentIndex = new SparseArray<>();
    /**
     * Set only when parsing succeeds, to the exact input string.
     */
    private String menuData = "";

    /**
     * 空串或非法 JSON 返回 null。
     */
    public static PAFunctionConfig buildPAFunctionConfig(String json) {
        // A missing "menus" array is not an error: the result is a config with empty lists that
        // still keeps menuData.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray menus = new JSONObject(json).optJSONArray("menus");
            PAFunctionConfig config = new PAFunctionConfig();
            config.menuData = json;
            // Example: menus [{A, subs [a1, a2]}, {B, subs [b1]}] gives primaryTitle [A, B],
            // secondaryTitle [a1, a2, b1] and secondaryContentIndex {0: [0, 1], 1: [2]}.
            for (int i = 0; menus != null && i < menus.length(); i++) {
                JSONObject menu = menus.optJSONObject(i);
                // Skipped entries take no primary slot, so a primary index counts only object
                // entries. With [null, {A}], A is index 0.
                if (menu == null) {
                    continue;
                }
                config.primaryTitle.add(menu.optString("title"));
                config.primaryUrl.add(menu.optString("url"));
                ArrayList<Integer> indexes = new ArrayList<>();
                JSONArray subs = menu.optJSONArray("subs");
                for (int j = 0; subs != null && j < subs.length(); j++) {
                    JSONObject sub = subs.optJSONObject(j);
                    if (sub == null) {
                        continue;
                    }
                    // The index is taken before the add, so it equals the position the title is
                    // about to occupy.
                    indexes.add(config.secondaryTitle.size());
                    config.secondaryTitle.add(sub.optString("title"));
                    config.secondaryUrl.add(sub.optString("url"));
                }
                // The key is the position just taken in primaryTitle, which keeps keys aligned
                // with primary indexes even when entries are skipped.
                config.secondaryContentIndex.put(config.primaryTitle.size() - 1, indexes);
            }
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 菜单的原始 JSON（缓存用）。
     */
    public String getMenuData() {
        return menuData;
    }

    /**
     * This getter and the others below return the live lists, not copies.
     */
    public ArrayList<String> getPrimaryTitle() {
        return primaryTitle;
    }

    public ArrayList<String> getPrimaryUrl() {
        return primaryUrl;
    }

    public ArrayList<String> getSecondaryTitle() {
        return secondaryTitle;
    }

    public ArrayList<String> getSecondaryUrl() {
        return secondaryUrl;
    }

    public SparseArray<ArrayList<Integer>> getSecondaryContentIndex() {
        return secondaryContentIndex;
    }
}
