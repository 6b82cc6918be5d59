/*
 * Stand-in for the ad part of the app's PHP API, which cannot be had here: "get_ad_info" answers the
 * ad network the app is to show and when its interstitial runs, <ad_info ad_name interstitial_ad_trigger
 * interstitial_ad_interval/>. The settings live in memory; select() changes them, as the server's
 * operator would.
 */
package localserver;

import java.util.Map;

public final class AdCommands {
    /** Ad Generation, the network the app's own code prefers (its location id set, it is always chosen). */
    private static String adName = "adgeneration";
    private static int interstitialTrigger = 0;
    private static int interstitialInterval = 4;

    /** Sets the ad network and the interstitial's trigger and interval that get_ad_info answers from now on. */
    public static synchronized void select(String name, int trigger, int interval) {
        adName = name;
        interstitialTrigger = trigger;
        interstitialInterval = interval;
    }

    void addTo(ApiHandler api) {
        api.command("get_ad_info", this::adInfo);
    }

    private String adInfo(Map<String, String> form) {
        synchronized (AdCommands.class) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ad_info ad_name=\"" + Xml.escape(adName)
                    + "\" interstitial_ad_trigger=\"" + interstitialTrigger
                    + "\" interstitial_ad_interval=\"" + interstitialInterval + "\"/>\n";
        }
    }
}
