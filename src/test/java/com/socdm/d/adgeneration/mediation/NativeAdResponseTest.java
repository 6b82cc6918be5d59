/*
 * Tests that the AJA and Gunosy response listeners turn a JSON ad response into one native ad and
 * report every bad response as a failure. Each test builds a mediation object, points its listener
 * at the shared recording listener below, and calls onSuccess or onError on the response listener
 * directly, with no network. The recording listener keeps received ads in a list and counts
 * failures. Tests then read assets back by name and key through getAsset.
 */
package com.socdm.d.adgeneration.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A native-ad response passed through the AJA and Gunosy listeners into their parameter maps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeAdResponseTest {
    /**
     * JUnit makes a new test instance per test, so this list and the failure count start empty in
     * each test.
     */
    private final List<ADGNativeAd> ads = new ArrayList<>();
    private int failures;
    private final MediationListener listener = new MediationListener() {
        @Override
        public void onReceiveAd(ADGNativeAd ad) {
            ads.add(ad);
        }

        @Override
        public void onFailedToReceiveAd() {
            failures++;
        }
    };

    @Test
    public void ajaResponseFillsItsParameterMaps() {
        AJAMediation mediation = new AJAMediation();
        mediation.listener = listener;
        // The response JSON carries no image sizes, so the widths and heights checked below come
        // from the listener itself.
        new AJAResponseListener(mediation).onSuccess("{\"ads\":[{\"title\":\"Shelter kit\","
                + "\"description\":\"Water and light\",\"link_text\":\"Buy\",\"img_square\":\"http://a/s.png\","
                + "\"img_card\":\"http://a/c.png\"}]}");
        assertEquals(0, failures);
        ADGNativeAd ad = ads.get(0);
        assertEquals("Shelter kit", ad.getAsset("title").get("text"));
        assertEquals("Water and light", ad.getAsset("description").get("value"));
        assertEquals("Buy", ad.getAsset("ctatext").get("value"));
        assertEquals("http://a/s.png", ad.getAsset("icon").get("url"));
        // The icon's height of 300 and the main image's 576 by 304 are asserted here but appear
        // nowhere in the response.
        assertEquals(300, ad.getAsset("icon").get("h"));
        assertEquals(576, ad.getAsset("main").get("w"));
        assertEquals(304, ad.getAsset("main").get("h"));
    }

    @Test
    public void gunosyResponseFillsItsParameterMaps() {
        GunosyAdsMediation mediation = new GunosyAdsMediation();
        mediation.listener = listener;
        mediation.callNativeAdTrackers = true;
        // Gunosy takes a flat object with no ads array, and its pr_sponsor_text field ends up
        // under the sponsored asset.
        new GunosyResponseListener(mediation).onSuccess("{\"title\":\"Radio\",\"content\":\"Hand crank\","
                + "\"pr_sponsor_text\":\"Shop\",\"small_image\":\"http://g/s.png\",\"big_image\":\"http://g/b.png\"}");
        assertEquals(0, failures);
        ADGNativeAd ad = ads.get(0);
        assertEquals("Radio", ad.getAsset("title").get("text"));
        assertEquals("Hand crank", ad.getAsset("description").get("value"));
        assertEquals("Shop", ad.getAsset("sponsored").get("value"));
        assertEquals(160, ad.getAsset("icon").get("w"));
        assertEquals("http://g/b.png", ad.getAsset("main").get("url"));
        // The main image's height of 360, like the icon's width of 160, is filled in by the
        // listener.
        assertEquals(360, ad.getAsset("main").get("h"));
    }

    @Test
    public void eachBadResponseFailsOnce() {
        // These are seven bad inputs: an empty body, an empty ads array, an ad with only a title,
        // an error, a null body, an object with only a title, and another error. The count of 7
        // shows each input fails exactly once and none fails twice.
        AJAMediation aja = new AJAMediation();
        aja.listener = listener;
        AJAResponseListener ajaListener = new AJAResponseListener(aja);
        ajaListener.onSuccess("");
        ajaListener.onSuccess("{\"ads\":[]}");
        ajaListener.onSuccess("{\"ads\":[{\"title\":\"No link text\"}]}");
        ajaListener.onError(new Exception("timeout"));
        GunosyAdsMediation gunosy = new GunosyAdsMediation();
        gunosy.listener = listener;
        GunosyResponseListener gunosyListener = new GunosyResponseListener(gunosy);
        gunosyListener.onSuccess(null);
        gunosyListener.onSuccess("{\"title\":\"No other fields\"}");
        gunosyListener.onError(new Exception("timeout"));
        assertTrue(ads.isEmpty());
        assertEquals(7, failures);
    }
}
