/*
 * Supplies the map screen's settings to BannerAdBase: a smartphone-size frame for ADG, network ids
 * read from string and integer resources, and an AdMob banner size.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class MapBannerAd extends BannerAdBase {

    @Override
    protected ADG.AdFrameSize getFrameSize() {
        return ADG.AdFrameSize.SP;
    }

    @Override
    protected String getLocationId(Context context) {
        return context.getString(StringResources.adgeneration_location_id);
    }

    @Override
    protected AdSize getAdSize(Activity activity, RelativeLayout adContainer) {
        AdSize adSize;
        // When ads are initialized, the width is the screen width in dp, e.g. 1080 px at density
        // 3.0 gives 360, and AdMob chooses an anchored adaptive banner height for that width in
        // the current orientation. Otherwise the fixed standard banner size is returned.
        if(((MainApplication)activity.getApplication()).isAdsInitialized()) {
            // Determine the screen width in dp to use for the ad width.
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);

            // Get the adaptive ad size for that width.
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    activity.getApplicationContext(), adWidth);
        }
        else {
            adSize = com.google.android.gms.ads.AdSize.BANNER;
        }

        return adSize;
    }

    @Override
    protected String getAdmobUnitId(Context context) {
        return context.getString(StringResources.admob_unit_id);
    }

    @Override
    protected String getFiveSlotId(Context context) {
        return context.getString(StringResources.five_slot_id);
    }

    @Override
    protected String getIMobileMediaId(Context context) {
        // The i-mobile ids are stored as integer resources and returned as decimal strings,
        // matching the String return type these getters share.
        return String.valueOf(context.getResources().getInteger(IntegerIds.i_mobile_media_id));
    }

    @Override
    protected String getIMobilePublisherId(Context context) {
        return String.valueOf(context.getResources().getInteger(IntegerIds.i_mobile_publisher_id));
    }

    @Override
    protected String getIMobileSpotId(Context context) {
        return String.valueOf(context.getResources().getInteger(IntegerIds.i_mobile_spot_id));
    }

}
