/*
 * Holds the config as static state shared by the whole library. setConfig stores it, placements
 * read their entry through getPlacementConfig, and adapters get their platform through
 * getAdPlatform. getAdPlatform creates each platform object lazily from its class name and caches
 * it. priorityOfPlatform maps a platform id to its position in a placement's priorities array.
 * setConfig must come first, since the empty starting config yields no placements and no
 * platforms.
 */
package com.ixnotia.admediation;

import com.ixnotia.admediation.common.DGAdLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The config that the app hands to DGAdMediationManager.init: "platforms" maps each platform id to
 * the DGAdPlatform class that serves it, "placements" lists the placements with their priorities.
 */
public class DGAdConfig {

    /**
     * Starts empty, so lookups before setConfig find no placements and no platform classes.
     */
    private static JSONObject mConfig = new JSONObject();
    private static Map<String, DGAdPlatform> mPlatforms = new HashMap<>();

    /**
     * A new config creates its platforms anew.
     */
    public static void setConfig(JSONObject config) {
        mConfig = config;
        // Clearing makes the next getAdPlatform build fresh instances from the new class names.
        // Adapters built earlier keep their old platform object.
        mPlatforms.clear();
    }

    /**
     * @return the placement's entry in "placements", or null when the config lacks it
     */
    public static JSONObject getPlacementConfig(String placementId) {
        JSONArray placements = mConfig.optJSONArray("placements");
        // A missing or non-array "placements" ends the loop at once, and non-object entries are
        // skipped. The first entry with a matching id wins, so a later duplicate is never reached.
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject placement = placements.optJSONObject(i);
            if (placement != null && placementId.equals(placement.optString("id"))) {
                return placement;
            }
        }
        return null;
    }

    /**
     * Creates the platform once, from the class that the config names for this id.
     *
     * @return the platform, or null when the config names none or its class cannot be created
     */
    public static DGAdPlatform getAdPlatform(String platformId) {
        DGAdPlatform platform = mPlatforms.get(platformId);
        if (platform == null) {
            try {
                // Any of these causes lands in the catch below: a missing key, a value of the
                // wrong type, a class that does not exist, a class without a no-argument
                // constructor, or one that does not implement DGAdPlatform.
                String className = mConfig.getJSONObject("platforms").getJSONObject(platformId).getString("class");
                platform = (DGAdPlatform) Class.forName(className).getDeclaredConstructor().newInstance();
                mPlatforms.put(platformId, platform);
            } catch (Exception e) {
                // A failure is not cached, so every later call for the same id tries again and
                // logs again.
                DGAdLog.e("getAdPlatform %s: %s", platformId, e);
            }
        }
        return platform;
    }

    /**
     * @return the index of the platform's entry in priorities, the highest priority being 0, or
     * -1 when it has none
     */
    public static int priorityOfPlatform(JSONArray priorities, String platformId) {
        for (int i = 0; i < priorities.length(); i++) {
            JSONObject entry = priorities.optJSONObject(i);
            // The match ignores case, so "NET_A" in priorities matches "net_a". The first matching
            // entry decides: priorities [net_b, net_a] gives 1 for net_a.
            if (entry != null && platformId.equalsIgnoreCase(entry.optString("platform"))) {
                return i;
            }
        }
        return -1;
    }
}
