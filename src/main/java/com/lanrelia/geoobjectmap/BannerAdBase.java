/*
 * Base for banner placements: subclasses supply per-placement ids and sizes through the abstract
 * getters. Each load method builds a view for one ad network, adds it to the given container and
 * prepares its request. loadAdGeneration and loadAdGenerationWithBid build an ADG view, loadAdMob
 * builds an AdMob AdView with optional Five custom-event extras, and loadIMobile registers and
 * shows an i-mobile inline spot. Each load method calls only the getters for its own network.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.DTBAdResponse;
import com.elvovia.dfpfivecustomevent.DfpFiveCustomEventAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

/**
 * バナー広告ごとのクラスは、このクラスを継承して実装してください。
 */
abstract public class BannerAdBase {
	abstract protected ADG.AdFrameSize getFrameSize();
	abstract protected String getLocationId(Context context);
	abstract protected AdSize getAdSize(Activity activity, RelativeLayout adContainer);
	abstract protected String getAdmobUnitId(Context context);
	abstract protected String getFiveSlotId(Context context);
	abstract protected String getIMobileMediaId(Context context);
	abstract protected String getIMobilePublisherId(Context context);
	abstract protected String getIMobileSpotId(Context context);

	public ADG loadAdGeneration(final Context context, RelativeLayout adContainer) {
		return loadAdGenerationWithBid(context, adContainer, null);
	}
	
	/**
	 * Adds the ADG view to the container and returns it. This method calls start() only in the
	 * retry path below, never for the first load.
	 */
	public ADG loadAdGenerationWithBid(final Context context, RelativeLayout adContainer, DTBAdResponse response) {
		final String locationId = getLocationId(context);
		final ADG.AdFrameSize frameSize = getFrameSize();
		ADG adg = new ADG(context);
		adg.setLocationId(locationId);
		adg.setAdFrameSize(frameSize);
		adg.setAdListener(new ADGListener() {
			@Override
			public void onReceiveAd() {
				;	// 未使用
			}

			@Override
			public void onFailedToReceiveAd(final ADGConsts.ADGErrorCode error) {
				super.onFailedToReceiveAd(error);
				// NO_AD, NEED_CONNECTION and EXCEED_LIMIT end the attempt. Any other error calls
				// start() again at once, so a repeating error of another kind keeps retrying with
				// no limit and no delay.
				switch (error) {
					case NO_AD:
					case NEED_CONNECTION:
					case EXCEED_LIMIT:
						/*
						 * 広告が取得できなかった場合の分岐
						 * これらのエラーでは再取得しない
						 */
						break;
					default:
						/*
						 * 上記以外のエラーは、再取得で対応
						 */
						if (adg != null) {
							adg.start();
						}
						break;
				}
			}
		});
		// Amazon header-bidding parameters are attached only when a bid response is given;
		// loadAdGeneration passes null.
		if (response != null) {
			adg.addHeaderBiddingParamsWithAmznAdResponse(response);    //ヘッダービディング処理
		}
		adContainer.addView(adg);
		return adg;
	}

	public void loadAdMob(Activity activity, RelativeLayout adContainer) {
		// The AdView is built with the application context, while the activity goes to getAdSize
		// for display metrics. The view is centred in the container.
		Context context = activity.getApplicationContext();
		String unitId = getAdmobUnitId(context);
		AdSize adSize = getAdSize(activity, adContainer);
		AdView adView = new AdView(context);
		adView.setAdUnitId(unitId);
		adView.setAdSize(adSize);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adContainer.addView(adView, layoutParams);
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		requestBuilder.addTestDevice("35998E7624A220BDBBC9096D57056D12");
		requestBuilder.addTestDevice("2D678F4549C328BF1A1C8DAFD99B8D20");
		requestBuilder.addTestDevice("20C56460E4A470C6A0964966875BF36E");

		/*
		 * FiveがadUnitIdを準備しているかを判別して今回利用するスロットかを判別する
		 */
		String slotId = getFiveSlotId(context);
		// A null or empty slot id means this placement does not use Five, so no custom-event
		// extras are added.
		if (!TextUtils.isEmpty(slotId)) {
			Bundle extras = new Bundle();
			extras.putString("five_banner_slot_id", slotId);
			requestBuilder.addCustomEventExtrasBundle(DfpFiveCustomEventAdapter.class, extras);
		}
		adView.loadAd(requestBuilder.build());
	}

	/**
	 * Registers, starts and shows the spot in that order, and always returns null, so callers get
	 * no view back.
	 */
	public View loadIMobile(Activity activity, RelativeLayout adContainer) {
		String mediaId = this.getIMobileMediaId(activity.getApplicationContext());
		String pubId = this.getIMobilePublisherId(activity.getApplicationContext());
		String spotId = this.getIMobileSpotId(activity.getApplicationContext());
		// 広告枠の登録とスポット設定
		ImobileSdkAd.registerSpotInline(activity, pubId, mediaId, spotId);

		// 広告の取得開始
		ImobileSdkAd.start(String.valueOf(spotId));

		// 指定したViewContainerに広告を表示
		ImobileSdkAd.showAd(activity, spotId, adContainer);
		return null;
	}
}
