/*
 * Keeps one shared store of app credentials, a location record and per-page metadata, where pages
 * and fragments are keyed by the int hash codes of their objects. Callers write through the
 * setters and add/remove methods, and the get/resolve methods read the same concurrent maps back.
 * getLocation returns the shared location object at once and queues a refresh from the registered
 * providers on a single background thread, so callers read whatever the last finished refresh
 * wrote. removeCustomPageInfo and removeTrackFragment drop a page's entries once it is done, and
 * each clears only its own maps.
 */
package com.dortefen.wmda.config;

import android.text.TextUtils;

import com.dortefen.wmda.api.IAreaProvider;
import com.dortefen.wmda.api.ILocationProvider;
import com.dortefen.wmda.data.BaseProto;
import com.dortefen.wmda.data.EventProto;
import com.dortefen.wmda.data.Location;
import com.dortefen.wmda.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConfigManager {
    /**
     * Core size 0, maximum 1 and an unbounded queue mean at most one worker thread, so queued
     * location refreshes run one after another in submission order; the idle thread ends after 10
     * seconds.
     */
    public static final ExecutorService executor;
    private volatile String appId;
    private volatile String appKey;
    private volatile String channelId;
    private final ConcurrentHashMap<Integer, String> customPageIds = new ConcurrentHashMap();
    private final ConcurrentHashMap<Integer, String> customPageTypes = new ConcurrentHashMap();
    /**
     * Replaced as a whole by setExcludedPrefixes and may be set to null, which
     * matchesExcludedPrefix treats as no exclusions.
     */
    private List<String> excludedPrefixes = new ArrayList();
    private final ConcurrentHashMap<Integer, String> pageCateIds = new ConcurrentHashMap();
    /**
     * One mutable object that every getLocation caller receives; the synchronized setters change
     * its fields in place and turn null into empty strings.
     */
    private final EventProto.Location location = new EventProto.Location();
    private ILocationProvider locationProvider;
    private IAreaProvider areaProvider;
    private static ConfigManager instance = null;
    private final ConcurrentHashMap<Integer, String> pageIds = new ConcurrentHashMap();
    /**
     * Maps a page hash code to a map from slot index to attribute; getPageProperties reads only
     * slots 0 to 8.
     */
    private final ConcurrentHashMap<Integer, Map<Integer, BaseProto.Attribute>> pageProperties = new ConcurrentHashMap();
    /**
     * Maps a page hash code to the hash codes of that page's tracked fragments.
     */
    private final ConcurrentHashMap<Integer, List<Integer>> trackFragments = new ConcurrentHashMap();

    static {
        executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    /**
     * Creates the instance lazily on the first call, taking the class lock only while it is still
     * null.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getChannelId() {
        return this.channelId;
    }

    /**
     * Stores the three values as given, including nulls, each in its own volatile field.
     */
    protected void setAppInfo(String appId, String appKey, String channelID) {
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = channelID;
    }

    protected synchronized void setArea(String area) {
        if (area != null) {
            this.location.area = area;
        } else {
            this.location.area = "";
        }
    }

    protected synchronized void setGpsArea(String gpsArea) {
        if (gpsArea != null) {
            this.location.gpsArea = gpsArea;
        } else {
            this.location.gpsArea = "";
        }
    }

    protected synchronized void setLatLng(String lat, String lon) {
        if (lat != null) {
            this.location.lat = lat;
        } else {
            this.location.lat = "";
        }
        if (lon != null) {
            this.location.lng = lon;
        } else {
            this.location.lng = "";
        }
    }

    protected void setLocationProvider(ILocationProvider provider) {
        this.locationProvider = provider;
    }

    protected void setAreaProvider(IAreaProvider provider) {
        this.areaProvider = provider;
    }

    /**
     * Provider results land in the returned object later, so the caller gets the values from
     * earlier refreshes. Example: with disabled items ["city"], hasLocation is false and hasCity
     * is true, so the task fetches only latitude and longitude.
     */
    public EventProto.Location getLocation() {

        if (this.locationProvider != null || this.areaProvider != null) {
            boolean needFetch;
            ArrayList<String> arrayList = CollectConfig.getInstance().getDisabledItems();
            final boolean hasLocation = arrayList != null && arrayList.contains("location");
            final boolean hasCity = arrayList != null && arrayList.contains("city");
            // The background fetch is skipped only when both "location" and "city" are disabled;
            // otherwise the task checks each part on its own.
            if (hasCity && hasLocation) {
                needFetch = false;
            } else {
                needFetch = true;
            }
            if (needFetch) {
                // Query the providers in the background for the items that are not disabled
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (ConfigManager.this.locationProvider != null && !hasLocation) {
                            Location location = null;
                            try {
                                location = ConfigManager.this.locationProvider.getLocation();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // A null result or an exception from the provider clears latitude and
                            // longitude to empty strings instead of keeping the old values.
                            if (location == null) {
                                ConfigManager.this.setLatLng("", "");
                            } else {
                                ConfigManager.this.setLatLng(location.getLatitude(), location.getLongitude());
                            }
                        }
                        if (ConfigManager.this.areaProvider != null && !hasCity) {
                            // If getArea throws, setGpsArea is never reached, so the GPS area
                            // keeps its previous value.
                            try {
                                ConfigManager.this.setArea(ConfigManager.this.areaProvider.getArea());
                                ConfigManager.this.setGpsArea(ConfigManager.this.areaProvider.getGPSArea());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
        return this.location;
    }

    /**
     * A negative size falls back to 9, the slot count used by getPageProperties, and a size of 0
     * gives an empty array. Every element is a fresh empty attribute, so callers find no null
     * slots.
     */
    public BaseProto.Attribute[] createAttributeArray(int size) {
        if (size < 0) {
            size = 9;
        }
        BaseProto.Attribute[] attributes = new BaseProto.Attribute[size];
        try {
            int i = 0;
            while (i < size) {
                attributes[i] = new BaseProto.Attribute();
                i++;
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "initAttributeArray error: ", e);
        }
        return attributes;
    }

    public void addPageId(int context, String pageID) {
        DeviceInfoUtil.logDebug("ConfigManager", "addPageID: " + context + " ,pageID: " + pageID);
        // A null or empty page ID is ignored and leaves any existing mapping in place; a non-empty
        // ID replaces the old one.
        if (TextUtils.isEmpty(pageID)) {
            return;
        } else {
            try {
                this.pageIds.put(Integer.valueOf(context), pageID);
            } catch (Exception e) {
                DeviceInfoUtil.logError("ConfigManager", "addPageID error: ", e);
            }
            return;
        }
    }

    public void removePageId(int context) {
        try {
            this.pageIds.remove(Integer.valueOf(context));
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "removePageID error: ", e);
        }
    }

    public String getPageId(int context) {
        // -1 stands for no context and returns null; an unknown context also returns null.
        if (context == -1) {
            return null;
        }
        String pageID = null;
        try {
            if (this.pageIds.containsKey(Integer.valueOf(context))) {
                pageID = this.pageIds.get(Integer.valueOf(context));
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "getPageID error: ", e);
        }
        return pageID;
    }

    /**
     * Entries are keyed by hash codes, so different objects with equal hash codes share one list.
     * A fragment hash already in the list is not added again.
     */
    protected void addTrackFragment(Object pageInstance, Object fragmentInstance) {
        if (pageInstance == null || fragmentInstance == null) {
            return;
        } else {
            try {
                int pageHashCode = pageInstance.hashCode();
                int hashCode = fragmentInstance.hashCode();
                List<Integer> fragmentList = null;
                if (this.trackFragments.containsKey(Integer.valueOf(pageHashCode))) {
                    fragmentList = this.trackFragments.get(Integer.valueOf(pageHashCode));
                }
                if (fragmentList == null) {
                    fragmentList = new ArrayList(1);
                    fragmentList.add(Integer.valueOf(hashCode));
                    this.trackFragments.put(Integer.valueOf(pageHashCode), fragmentList);
                } else if (!fragmentList.contains(Integer.valueOf(hashCode))) {
                    fragmentList.add(Integer.valueOf(hashCode));
                }
            } catch (Exception e) {
                DeviceInfoUtil.logError("ConfigManager", "setTrackFragment error: ", e);
            }
            return;
        }
    }

    public boolean isInTrackFragment(Object page, Object fragment) {
        boolean found = true;
        if (page == null || fragment == null) {
            return false;
        }
        try {
            int pageHashCode = page.hashCode();
            int fragmentHashCode = fragment.hashCode();
            List<Integer> fragments = this.trackFragments.get(Integer.valueOf(pageHashCode));
            // Yields true only when the page has a list and that list holds the fragment's hash
            // code; found is never changed from true.
            return fragments == null || !fragments.contains(Integer.valueOf(fragmentHashCode)) ? false : found;
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "isInTrackFragment error: ", e);
            return false;
        }
    }

    public void removeTrackFragment(Object page) {
        if (page == null) {
            return;
        }
        try {
            this.trackFragments.remove(Integer.valueOf(page.hashCode()));
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "removeTrackFragment error: ", e);
        }
    }

    protected void setCustomPageInfo(int type, Object page, String categoryID) {

        if (page == null) {
            return;
        }
        ConcurrentHashMap<Integer, String> idMap = null;
        // Type 11 selects category IDs, 13 page types and 14 page IDs; any other type returns
        // without storing.
        switch (type) {
            case 11:
                idMap = this.pageCateIds;
                break;
            case 13:
                idMap = this.customPageTypes;
                break;
            case 14:
                idMap = this.customPageIds;
                break;
        }
        if (idMap == null) {
            return;
        }
        if (categoryID == null) {
            categoryID = "";
        }
        try {
            int pageID = page.hashCode();
            // An empty category removes an existing entry; when there is no entry, an empty string
            // is stored instead. Example: type 14 with null for a new page stores "" under its
            // hash code.
            if (TextUtils.isEmpty(categoryID) && idMap.size() > 0 && idMap.containsKey(pageID)) {
                idMap.remove(pageID);
            } else {
                idMap.put(pageID, categoryID);
            }
        } catch (Exception e) {
            StringBuilder message = new StringBuilder("setCustomPageInfo type =").append(type).append(" error: ");
            DeviceInfoUtil.logError("ConfigManager", message.toString(), e);
        }
    }

    /**
     * Keys are page hash codes as stored by setCustomPageInfo; an empty map returns null without a
     * lookup, and the two getters below work the same way.
     */
    public String getPageCateId(int page) {
        if (this.pageCateIds.size() == 0) {
            return null;
        }
        String result = null;
        try {
            if (this.pageCateIds.containsKey(page)) {
                result = this.pageCateIds.get(page);
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "getPageCateID  error: ", e);
        }
        return result;
    }

    public String getCustomPageId(int page) {
        if (this.customPageIds.size() == 0) {
            return null;
        }
        String result = null;
        try {
            if (this.customPageIds.containsKey(page)) {
                result = this.customPageIds.get(page);
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "getCustomPageID error:", e);
        }
        return result;
    }

    public String getCustomPageType(int page) {
        if (this.customPageTypes.size() == 0) {
            return null;
        }
        String result = null;
        try {
            if (this.customPageTypes.containsKey(page)) {
                result = this.customPageTypes.get(page);
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "getCustomPageType error:", e);
        }
        return result;
    }

    protected void setExcludedPrefixes(List<String> prefixes) {
        this.excludedPrefixes = prefixes;
    }

    /**
     * Returns true at the first non-empty prefix the path starts with; empty prefixes are skipped.
     * Example: prefixes ["com.a."] with path "com.a.Main" give true, and a null or empty path
     * gives false.
     */
    public boolean matchesExcludedPrefix(String path) {
        if (this.excludedPrefixes == null || TextUtils.isEmpty(path)) {
            return false;
        }
        int size = this.excludedPrefixes.size();
        for (int i = 0; i < size; i++) {
            String prefix = this.excludedPrefixes.get(i);
            if (!(TextUtils.isEmpty(prefix) || !path.startsWith(prefix))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the category of the activity-level page and falls back to the context's category
     * when pageActivityId is -1 or that lookup is null or empty.
     */
    public String resolvePageCateId(int context, int pageActivityId) {
        String pageCateID = null;
        if (pageActivityId != -1) {
            pageCateID = getPageCateId(pageActivityId);
        }
        return TextUtils.isEmpty(pageCateID) ? getPageCateId(context) : pageCateID;
    }

    /**
     * Always returns nine attributes, blank except where stored ones are placed. Example: after
     * setPageExtra(page, 2, "k", "v"), getPageProperties(page.hashCode()) holds k/v at index 2 and
     * blank attributes elsewhere, and an entry stored at index 12 is never returned.
     */
    public BaseProto.Attribute[] getPageProperties(int pageHashCode) {
        BaseProto.Attribute[] properties = createAttributeArray(9);
        try {
            if (this.pageProperties.size() == 0 || !this.pageProperties.containsKey(Integer.valueOf(pageHashCode))) {
                return properties;
            }
            Map<Integer, BaseProto.Attribute> map = this.pageProperties.get(Integer.valueOf(pageHashCode));
            if (!(map == null || map.size() <= 0)) {
                for (Integer key : map.keySet()) {
                    if (key == null) {
                        continue;
                    }
                    int index = key;
                    // Keys outside 0 to 8 and null values are skipped, so the array keeps its
                    // blank attribute there.
                    if (index >= 0 && index < 9 && map.get(key) != null) {
                        properties[index] = map.get(key);
                    }
                }
            }
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "getPageProperties error:", e);
        }
        return properties;
    }

    public BaseProto.Attribute createAttribute(String key, String value) {
        BaseProto.Attribute attribute = new BaseProto.Attribute();
        attribute.key = key;
        attribute.value = value;
        return attribute;
    }

    /**
     * The index is not range-checked here, and a second call with the same index replaces the
     * earlier attribute.
     */
    protected void setPageExtra(Object pageInstance, int index, String key, String value) {
        if (pageInstance == null || TextUtils.isEmpty(key)) {
            return;
        }
        if (value == null) {
            value = "";
        }
        try {
            int pageHashCode = pageInstance.hashCode();
            Map<Integer, BaseProto.Attribute> properties = null;
            if (this.pageProperties.size() > 0 && this.pageProperties.containsKey(Integer.valueOf(pageHashCode))) {
                properties = this.pageProperties.get(Integer.valueOf(pageHashCode));
            }
            if (properties == null) {
                properties = new HashMap();
            }
            properties.put(Integer.valueOf(index), createAttribute(key, value));
            // Puts the map back so that a map created just above gets registered under the page.
            this.pageProperties.put(Integer.valueOf(pageHashCode), properties);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder("setPageExtra KV index = ").append(index).append(" error: ");
            DeviceInfoUtil.logError("ConfigManager", message.toString(), e);
        }
    }

    /**
     * Takes a page hash code and clears the custom ID, type, category and property entries; the
     * pageIds and trackFragments entries stay until removePageId or removeTrackFragment.
     */
    public void removeCustomPageInfo(Integer pageId) {
        if (pageId == null) {
            return;
        }
        try {
            this.customPageIds.remove(pageId);
            this.customPageTypes.remove(pageId);
            this.pageCateIds.remove(pageId);
            this.pageProperties.remove(pageId);
        } catch (Exception e) {
            DeviceInfoUtil.logError("ConfigManager", "removeTrackFragment error: ", e);
        }
    }
}
