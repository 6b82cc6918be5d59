/*
 * Sets up process-wide services once per process and answers fixed feature switches.
 * attachBaseContext installs MultiDex, and then onCreate initializes, in order, the date-time
 * backport, Amazon and Google ads, the profile SDK, Adjust attribution and a GrowthPush
 * notification-open handler. Both ad initializers and Adjust's offline mode read the same
 * is_eula_2.0_agreed flag in the map preferences, so before agreement the ads stay uninitialized
 * and Adjust stays offline. initMobileAds records completion in adsInitialized, which
 * isAdsInitialized reports.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import jp.co.evvetro.ppsdk.core.PPSDKManager;

/**
 * 端末全体を通してのアプリの状態を保持する。どのActivityにも依存しない
 */
public class MainApplication extends Application {
	/**
	 * The lettered feature switches are fixed at false, so any branch guarded by them stays off.
	 */
	public boolean isFeatureB() {
		return false;
	}
	public boolean isFeatureD() {
		return false;
	}
	public boolean isFeatureE() {
		return false;
	}
	public boolean isFeatureF() {
		return false;
	}
	public boolean isFeatureG() {
		return false;
	}
	public boolean isFeatureH() {
		return false;
	}
	public boolean isFeatureI() {
		return false;
	}
	public boolean isFeatureJ() {
		return false;
	}

	/**
	 * The spot screens offer likes of spots and comments and the stamp rally, whose stamps need
	 * the location check (they are not kept as plain favorites).
	 */
	public boolean isLikeButtonEnabled() {
		return true;
	}
	public boolean isLikeFeatureEnabled() {
		return true;
	}
	public boolean isStampRallyFeatureEnabled() {
		return true;
	}
	public boolean isStampRallyAsFavorites() {
		return false;
	}
	/** The footer banners keep the plain banner size. */
	public boolean isAdaptiveBannerEnabled() {
		return false;
	}


	public int activityCount = 0;

	/**
	 * The ad-initialization check that an app may answer for itself; initAmazonAds and
	 * initMobileAds do nothing while it answers false.
	 */
	public boolean shouldInitializeAds() {
		return true;
	}

	/**
	 * Written before and after each MobileAds.initialize call and read through isAdsInitialized.
	 * Both accessors are synchronized on this object, so a read sees the latest write.
	 */
	private volatile boolean adsInitialized = false;

	public synchronized boolean isAdsInitialized() {
		return adsInitialized;
	}

	public synchronized void setAdsInitialized(boolean adsInitialized) {
		this.adsInitialized = adsInitialized;
	}

	public Long lastLaunchTime = null;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, before onCreate, so that classes in secondary dex files
        // can be loaded once onCreate starts touching the SDKs.
        super.attachBaseContext(base);
        //MultiDexを有効化
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

		// Initializes the time-zone data for the java.time backport first, so anything later in
		// onCreate can use those types.
		com.jakewharton.threetenabp.AndroidThreeTen.init(this);

        initAmazonAds();

        initMobileAds();

        //プロファイルパスポートSDKの初期化
        try {
            // Any exception from this SDK's init is swallowed so that Adjust and push setup still
            // run.
            PPSDKManager.init(this);
        } catch (Exception e) {

        }

        //adjustの登録
        Adjust.setOfflineMode(!getSharedPreferences("map", MODE_PRIVATE).getBoolean("is_eula_2.0_agreed", false));
        // Offline mode, set just above, is on whenever is_eula_2.0_agreed is absent or false in
        // the map preferences.
        String appToken = getString(StringResources.adjust_app_token);
        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Silences all Adjust logging in the production environment.
        config.setLogLevel(LogLevel.SUPRESS);
        Adjust.onCreate(config);

        //Activityのライフサイクルに合わせてAdjustのメソッドを呼び出す。
        registerActivityLifecycleCallbacks(new AdjustActivityCallbacks());

        //プッシュ通知のタップ時にURLが設定されていればブラウザを開くための設定
        DefaultReceiveHandler receiveHandler = new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
            @Override
            public void onOpen(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // A missing url key gives null, which TextUtils.isEmpty treats as empty, so the
                // default open behavior runs.
                String url = extras.getString("url");

                if (!TextUtils.isEmpty(url)) {
                    try {
                        //URLとして開けない場合はExceptionを無視して通常の処理を動かす。
                        Uri uri = Uri.parse(url);
                        Intent urlOpenIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK is needed because startActivity is called on the Application
                        // context, which has no activity task of its own.
                        urlOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(urlOpenIntent);
                        // Returning skips the default handler, so a notification with an openable
                        // URL only opens that URL's viewer.
                        return;
                    } catch (Exception e) {

                    }
                }
                // Reached when url is empty, or when parsing or launching threw, for example
                // because no activity handles the URI.
                super.onOpen(context, intent);
            }
        });
        GrowthPush.getInstance().setReceiveHandler(receiveHandler);
    }

    public void initAmazonAds(){
        // Reads the same flag as the Adjust offline switch; a missing key counts as not agreed.
        if (!getSharedPreferences("map", MODE_PRIVATE).getBoolean("is_eula_2.0_agreed", false)) {
            //EULAが未同意の場合、何もしない
            return;
        }
        if (!shouldInitializeAds()) {
            return;
        }

        String amazonApplicationKey = getString(StringResources.amazon_publisher_services_app_key);
        // An empty app key in resources leaves Amazon ads uninitialized without raising an error.
        if (TextUtils.isEmpty(amazonApplicationKey)) {
            return;
        }

        AdRegistration.getInstance(amazonApplicationKey, this);
        // Declares MRAID 1.0 and 2.0 support under the custom policy and lets the SDK use
        // location.
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(true);
    }

    public void initMobileAds(){
        if (!getSharedPreferences("map", MODE_PRIVATE).getBoolean("is_eula_2.0_agreed", false)) {
            //EULAが未同意の場合、何もしない
            return;
        }
        if (!shouldInitializeAds()) {
            return;
        }
        // Reset before each initialize call, so isAdsInitialized reports false until this run's
        // completion callback fires.
        setAdsInitialized(false);

        MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                setAdsInitialized(true);
            }
        });
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

    /**
     * Forwards every activity's resume and pause to Adjust from one registration, so no activity
     * needs its own calls; the other callbacks stay empty.
     */
    private static class AdjustActivityCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            // do nothing
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            // do nothing
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // do nothing
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            // do nothing
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // do nothing
        }
    }
}
