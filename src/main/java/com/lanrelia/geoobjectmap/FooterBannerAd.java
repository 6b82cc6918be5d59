/*
 * Footer banner placement for BannerAdBase. ADG uses the SP frame size, and the ids come from the
 * footer string and integer resources. The AdMob size is the standard BANNER unless the
 * application enables adaptive banners.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class FooterBannerAd extends BannerAdBase {
	@Override
	protected ADG.AdFrameSize getFrameSize() {
		return ADG.AdFrameSize.SP;
	}

	@Override
	protected String getLocationId(Context context) {
		return context.getString(StringResources.info_activity_footer_banner_adgeneration_id);
	}

	/**
	 * With adaptive banners on, the width in dp is the display width in pixels divided by the
	 * density, truncated. For example, 1080 px at density 3.0 gives 360, which is passed to the
	 * anchored adaptive size for the current orientation. The container is not consulted.
	 */
	@Override
	protected AdSize getAdSize(Activity activity, RelativeLayout adContainer) {
		AdSize adSize = AdSize.BANNER;
		MainApplication application = (MainApplication) activity.getApplication();
		if (application.isAdaptiveBannerEnabled()) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			float density = outMetrics.density;
			float adWidthPixels = outMetrics.widthPixels;
			int adWidth = (int) (adWidthPixels / density);
			adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
		}
		return adSize;
	}

	@Override
	protected String getAdmobUnitId(Context context) {
		return context.getString(StringResources.info_activity_footer_banner_admob_unit_id);
	}

	@Override
	protected String getFiveSlotId(Context context) {
		return context.getString(StringResources.info_activity_footer_banner_five_slot_id);
	}

	/**
	 * The i-mobile ids are kept as integer resources and returned as decimal strings for the SDK
	 * calls.
	 */
	@Override
	protected String getIMobileMediaId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_footer_banner_i_mobile_media_id));
	}

	@Override
	protected String getIMobilePublisherId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_footer_banner_i_mobile_publisher_id));
	}

	@Override
	protected String getIMobileSpotId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_footer_banner_i_mobile_spot_id));
	}
}
