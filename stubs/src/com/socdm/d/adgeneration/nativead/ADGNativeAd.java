/*
 * Stand-in for the Ad Generation SDK's native ad (com.socdm.d.adgeneration.nativead.ADGNativeAd),
 * which no registry serves: the ad's parts by name (each a parameter map as the mediations build
 * them) and its impression tracker urls. callTrackers requests each url once on a background thread.
 */
package com.socdm.d.adgeneration.nativead;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ADGNativeAd {
    private final Map<String, Map> assets = new HashMap<>();
    private final List<String> imptrackers;

    public ADGNativeAd(List<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public void setAsset(String name, Map params) {
        assets.put(name, params);
    }

    public Map getAsset(String name) {
        return assets.get(name);
    }

    public List<String> getImptrackers() {
        return imptrackers;
    }

    /** The flag is passed as the mediations pass it (AJA false, Gunosy true); it changes nothing here. */
    public static void callTrackers(List<String> urls, boolean flag) {
        final List<String> copy = new ArrayList<>(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        LogUtils.d("tracker " + url + ": " + connection.getResponseCode());
                        connection.disconnect();
                    } catch (IOException e) {
                        LogUtils.w("tracker " + url + " failed: " + e.getMessage());
                    }
                }
            }
        }).start();
    }
}
