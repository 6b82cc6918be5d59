/*
 * Medium-rectangle placement for BannerAdBase. ADG uses the RECT frame and AdMob always uses
 * MEDIUM_RECTANGLE. Every network id comes from the rectangle string and integer resources.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.socdm.d.adgeneration.ADG;

public class RectangleBannerAd extends BannerAdBase {
	@Override
	protected ADG.AdFrameSize getFrameSize() {
		return ADG.AdFrameSize.RECT;
	}

	@Override
	protected String getLocationId(Context context) {
		return context.getString(StringResources.info_activity_rectangle_adgeneration_id);
	}

	/**
	 * A fixed size; the activity and the container are not consulted.
	 */
	@Override
	protected AdSize getAdSize(Activity activity, RelativeLayout adContainer) {
		return AdSize.MEDIUM_RECTANGLE;
	}

	@Override
	protected String getAdmobUnitId(Context context) {
		return context.getString(StringResources.info_activity_rectangle_admob_unit_id);
	}

	@Override
	protected String getFiveSlotId(Context context) {
		return context.getString(StringResources.info_activity_rectangle_five_slot_id);
	}

	/**
	 * The i-mobile ids are integer resources turned into decimal strings for the SDK calls.
	 */
	@Override
	protected String getIMobileMediaId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_rectangle_i_mobile_media_id));
	}

	@Override
	protected String getIMobilePublisherId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_rectangle_i_mobile_publisher_id));
	}

	@Override
	protected String getIMobileSpotId(Context context) {
		return String.valueOf(context.getResources().getInteger(IntegerIds.info_activity_rectangle_i_mobile_spot_id));
	}
}
