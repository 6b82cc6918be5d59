package com.lanrelia.geoobjectmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.socdm.d.adgeneration.ADG;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

import jp.co.evvetro.ppsdk.core.PPSDKManager;
import kotlin.Unit;

/**
 * The map screen: downloads the spots of the visible region (widened by a quarter on each side)
 * whenever the camera stops outside the area downloaded last, shows them as markers with the
 * subclass's info window, opens a spot's info screen from its info window, and offers the side
 * menu (place-name jump, id search, filters) and the options menu.
 */
public abstract class GeoMapActivity extends FragmentActivity implements OnMapReadyCallback,
		GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
		ProgressDialogFragment.OnProgressCancelListener, EulaDialogFragment.EulaListener,
		GeoObjectInfoWindowAdapter.GeoObjectFinder {

	protected static final int REQUEST_CODE_EDIT_GEO_OBJECT = 100;
	protected static final int REQUEST_CODE_SHOW_INFO = 101;
	private static final String PROGRESS_TAG_SEARCH = "search_geo_object";
	private static final String EULA_DIALOG_TAG = "eula";
	private static final String PREF_KEY_EULA_AGREED = "is_eula_2.0_agreed";
	private static final float DEFAULT_ZOOM = 13f;
	/** Tokyo Station, where the map starts. */
	private static final LatLng DEFAULT_POSITION = new LatLng(35.681236, 139.767125);

	protected GoogleMap map;
	protected DrawerLayout drawerLayout;
	protected int subMenuGravity = GravityCompat.END;
	/** The area whose spots are on the map; cleared, it contains nothing, so the next camera stop downloads. */
	protected MapBounds curObjectArea = new MapBounds();
	protected String SERVER_URL;
	protected String coordinateIdOfLastOpened;
	protected ToastPresenter uiToast;

	/** Downloaded spots with their markers. Changed only on the UI thread. */
	protected List<GeoObject> geoObjectList = new ArrayList<GeoObject>();

	private GeoObjectInfoWindowAdapter infoWindowAdapter;
	private BitmapDescriptor defaultPinIcon;
	private ExecutorService downloadExecutor;
	private Future<?> downloadFuture;
	private ExecutorService searchExecutor;
	private Future<?> searchFuture;
	private boolean isNeedToReDownload;
	private View progressView;

	/** The ad network and interstitial settings chosen by the server, handed on to the info screen. */
	private AdSelector adSelector;
	private AdSelector.AdInfo adInfo;
	private RelativeLayout adGroup;
	private ADG adGeneBannerView;
	private BillingManager disableAdsOptionStateManager;
	/** No banner is placed before onCreate reads the saved purchase. */
	private boolean isAdsDisableMode = true;

	protected abstract List<GeoObject> analyzeGeoObjectsXML(InputStream inputStream) throws AppExceptions.ServerErrorException,
			AppExceptions.TooManyGeoObjectsException, InterruptedException, XmlPullParserException;

	protected abstract void buildMarkerOptions(GeoObject geoObject, MarkerOptions markerOptions);

	protected abstract GeoObject createNewGeoObject();

	protected abstract Integer getClusteringIconColor();

	protected abstract GeoObjectInfoWindowAdapter getInfoWindowAdapter();

	protected abstract Intent getIntentToShowEditGeoObjectActivity();

	protected abstract Intent getIntentToShowInfoActivity();

	protected abstract boolean isMarkerClusteringEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_main);

		uiToast = new ToastPresenter(this);
		SERVER_URL = ServerUrls.getPhpBaseUrl(this);
		downloadExecutor = Executors.newSingleThreadExecutor();
		searchExecutor = Executors.newSingleThreadExecutor();
		drawerLayout = (DrawerLayout) findViewById(R.id.activity_map_drawerLayout);
		progressView = findViewById(R.id.activity_map_imgView_progerss);
		// The floating button posts a new spot, as the menu item does.
		findViewById(R.id.activity_map_imageButton_postNewGeoObjectAsFloatingActionButton).setOnClickListener(v -> {
			if (map != null) {
				startPostingNewGeoObject();
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.activity_map_fragment_map);
		mapFragment.getMapAsync(this);

		// The EULA is shown until it is agreed to; the dialog is retained across recreation.
		// Once it is agreed to, the SDK starts with the screen, not again on each recreation.
		if (!getSharedPreferences("map", MODE_PRIVATE).getBoolean(PREF_KEY_EULA_AGREED, false)) {
			if (getSupportFragmentManager().findFragmentByTag(EULA_DIALOG_TAG) == null) {
				new EulaDialogFragment(false, this).show(getSupportFragmentManager(), EULA_DIALOG_TAG);
			}
		} else if (savedInstanceState == null) {
			startSdkService();
		}

		adGroup = (RelativeLayout) findViewById(R.id.activity_map_rlayout_adGroup);
		isAdsDisableMode = BillingManager.loadSavedPurchase(this).isDisableAdsOptionEnabled();
		disableAdsOptionStateManager = new BillingManager(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(disableAdsOptionStateReceiver,
				new IntentFilter("disable_ads_option_state_announce"));
		adSelector = new AdSelector(this, new AdSelector.AdSelectedListener() {
			@Override
			public void onAdSelected(final AdSelector.AdInfo selectedAdInfo) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adInfo = selectedAdInfo;
						setBannerAd(selectedAdInfo.adName);
					}
				});
			}
		});
		adInfo = adSelector.loadSavedAdInfo();
		// Like the ad SDKs, ads wait for the EULA to be agreed to.
		if (getSharedPreferences("map", MODE_PRIVATE).getBoolean(PREF_KEY_EULA_AGREED, false)) {
			adSelector.fetchAdInfo();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The subscription may have been bought on the disable-ads screen or ended in the store.
		disableAdsOptionStateManager.checkSubscription();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adGeneBannerView != null) {
			adGeneBannerView.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adGeneBannerView != null) {
			adGeneBannerView.pause();
		}
	}

	/**
	 * The banner of the selected network, as on the info screen; none while the ad-free option is on.
	 */
	private void setBannerAd(String adNetwork) {
		clearBannerAd();
		if (isAdsDisableMode || isFinishing()) {
			return;
		}
		MapBannerAd bannerAd = new MapBannerAd();
		if ("adgeneration".equalsIgnoreCase(adNetwork)) {
			adGeneBannerView = bannerAd.loadAdGeneration(this, adGroup);
			adGeneBannerView.start();
		} else if ("i-mobile".equalsIgnoreCase(adNetwork)) {
			bannerAd.loadIMobile(this, adGroup);
		} else {
			bannerAd.loadAdMob(this, adGroup);
		}
	}

	private void clearBannerAd() {
		if (adGeneBannerView != null) {
			adGeneBannerView.pause();
			adGeneBannerView = null;
		}
		adGroup.removeAllViews();
	}

	private final BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAdsDisableMode = intent.getBooleanExtra("is_disable_ads_option_enabled", false);
			if (isAdsDisableMode) {
				clearBannerAd();
			}
		}
	};

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.setIndoorEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(true);
		defaultPinIcon = BitmapDescriptorFactory.fromResource(R.drawable.pin_geo_object);
		infoWindowAdapter = getInfoWindowAdapter();
		map.setInfoWindowAdapter(infoWindowAdapter);
		map.setOnInfoWindowClickListener(this);
		map.setOnCameraIdleListener(this);
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(DEFAULT_POSITION, DEFAULT_ZOOM, 0, 0)));

		// "View on map" from an info screen starts this screen with the spot's coordinate id.
		Uri data = getIntent().getData();
		if (data != null && data.getQueryParameter("coordinateid") != null) {
			startSearchGeoObjectByID(data.getQueryParameter("coordinateid"), false);
		}
	}

	@Override
	public void onCameraIdle() {
		MapBounds visible = new MapBounds();
		visible.loadFromMap(map);
		if (isNeedToReDownload || !curObjectArea.contains(visible)) {
			curObjectArea.expandBy(map, 0.25);
			startDownloadGeoObject();
		}
	}

	/**
	 * Marks the spots on the map as out of date, for instance after a filter changed; the next
	 * camera stop downloads again.
	 */
	public void setIsNeedToReDownload(boolean isNeedToReDownload) {
		this.isNeedToReDownload = isNeedToReDownload;
	}

	protected BitmapDescriptor getDefaultPinIcon() {
		return defaultPinIcon;
	}

	protected void cancelDownloadGeoObject() {
		if (downloadFuture != null) {
			downloadFuture.cancel(true);
		}
	}

	/**
	 * Downloads the spots of curObjectArea on the download thread and then replaces the markers
	 * on the UI thread.
	 */
	protected void startDownloadGeoObject() {
		cancelDownloadGeoObject();
		isNeedToReDownload = false;
		final MapBounds area = new MapBounds();
		area.north = curObjectArea.north;
		area.south = curObjectArea.south;
		area.west = curObjectArea.west;
		area.east = curObjectArea.east;
		progressView.setVisibility(View.VISIBLE);
		downloadFuture = downloadExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					final ItemListHolder holder = downloadGeoObjects(area);
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showGeoObjects(holder.items);
						}
					});
					return;
				} catch (InterruptedException e) {
					return;
				} catch (AppExceptions.TooManyGeoObjectsException e) {
					uiToast.show(StringResources.too_many_geo_objects, Gravity.NO_GRAVITY);
				} catch (AppExceptions.ServerErrorException e) {
					uiToast.show("system_maintenance".equals(e.errorCode) ? StringResources.system_maintenance_now : StringResources.download_error, Gravity.NO_GRAVITY);
				} catch (IOException e) {
					uiToast.show(StringResources.communication_error, Gravity.NO_GRAVITY);
				} catch (Exception e) {
					uiToast.show(StringResources.download_error, Gravity.NO_GRAVITY);
				}
				// A failed download is tried again at the next camera stop.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isNeedToReDownload = true;
						progressView.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	private void showGeoObjects(List<GeoObject> items) {
		progressView.setVisibility(View.GONE);
		for (GeoObject geoObject : geoObjectList) {
			geoObject.marker.remove();
		}
		geoObjectList.clear();
		if (map == null || items == null) {
			return;
		}
		for (GeoObject geoObject : items) {
			MarkerOptions markerOptions = new MarkerOptions();
			buildMarkerOptions(geoObject, markerOptions);
			geoObject.marker = map.addMarker(markerOptions);
			geoObjectList.add(geoObject);
		}
	}

	/**
	 * Posts the area download and reads the reply. Runs on the download thread.
	 */
	protected ItemListHolder downloadGeoObjects(MapBounds objectArea) throws AppExceptions.ServerErrorException,
			AppExceptions.TooManyGeoObjectsException, IOException, InterruptedException, XmlPullParserException {
		HttpURLConnection urlConnection = new MultipartPoster().post(SERVER_URL, toParams(getPostListOfGetGeoObjects(objectArea)));
		try {
			InputStream inputStream = urlConnection.getInputStream();
			try {
				return new ItemListHolder(objectArea, analyzeGeoObjectsXML(inputStream));
			} finally {
				inputStream.close();
			}
		} finally {
			urlConnection.disconnect();
		}
	}

	protected List<BasicNameValuePair> getPostListOfGetGeoObjects(MapBounds objectArea) {
		List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>();
		postList.add(new BasicNameValuePair("cmd", "get_objects"));
		postList.add(new BasicNameValuePair("north", String.valueOf(objectArea.north)));
		postList.add(new BasicNameValuePair("south", String.valueOf(objectArea.south)));
		postList.add(new BasicNameValuePair("west", String.valueOf(objectArea.west)));
		postList.add(new BasicNameValuePair("east", String.valueOf(objectArea.east)));
		postList.add(new BasicNameValuePair("app_api_key", apiKey()));
		return postList;
	}

	/**
	 * Downloads one spot; null when the server sends none. Runs on the search thread
	 * (GeoObjectDownloadRunnable).
	 */
	GeoObject downloadJustOneGeoObject(List<BasicNameValuePair> postList) throws IOException, InterruptedException,
			AppExceptions.NetworkException, XmlPullParserException {
		HttpURLConnection urlConnection = new MultipartPoster().post(SERVER_URL, toParams(postList));
		try {
			InputStream inputStream = urlConnection.getInputStream();
			try {
				List<GeoObject> list = analyzeGeoObjectsXML(inputStream);
				return list != null && list.size() == 1 ? list.get(0) : null;
			} finally {
				inputStream.close();
			}
		} finally {
			urlConnection.disconnect();
		}
	}

	/**
	 * Moves the camera to the spot with this coordinate id, and opens its info screen if
	 * showInfo is set.
	 */
	protected void startSearchGeoObjectByID(String coordinateId, boolean showInfo) {
		List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>();
		postList.add(new BasicNameValuePair("cmd", "get_just_one_object"));
		postList.add(new BasicNameValuePair("coodinate_id", coordinateId));
		postList.add(new BasicNameValuePair("app_api_key", apiKey()));
		ProgressDialogFragment progressDialog = showSearchProgressDialog();
		searchFuture = searchExecutor.submit(new GeoObjectDownloadRunnable(this, postList, showInfo, progressDialog));
	}

	/**
	 * Looks the place name up with the Geocoder and lets the user pick one of the addresses.
	 */
	protected void startWordJump(final String placeName) {
		final ProgressDialogFragment progressDialog = showSearchProgressDialog();
		searchFuture = searchExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Geocoder geocoder = new Geocoder(GeoMapActivity.this);
					final List<Address> addresses;
					if (Build.VERSION.SDK_INT >= 33) {
						// the blocking lookup is deprecated from API 33; wait for the listener instead
						final CompletableFuture<List<Address>> result = new CompletableFuture<List<Address>>();
						geocoder.getFromLocationName(placeName, 10, new Geocoder.GeocodeListener() {
							@Override
							public void onGeocode(List<Address> found) {
								result.complete(found);
							}

							@Override
							public void onError(String errorMessage) {
								result.completeExceptionally(new IOException(errorMessage));
							}
						});
						addresses = result.get();
					} else {
						addresses = geocoder.getFromLocationName(placeName, 10);
					}
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AddressPickerDialogFragment.newInstance(addresses != null ? new ArrayList<Address>(addresses) : new ArrayList<Address>())
									.show(getSupportFragmentManager(), "address_picker");
						}
					});
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, android.widget.Toast.LENGTH_SHORT);
				} catch (Exception e) {
					uiToast.showResourceMessage(StringResources.communication_error, android.widget.Toast.LENGTH_SHORT);
				} finally {
					progressDialog.dismissAllowingStateLoss();
				}
			}
		});
	}

	private ProgressDialogFragment showSearchProgressDialog() {
		ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(this, getString(StringResources.now_searching));
		progressDialog.show(getSupportFragmentManager(), PROGRESS_TAG_SEARCH);
		return progressDialog;
	}

	/**
	 * Camera to a picked address; the drawer closes so the map is seen.
	 */
	public void jumpTo(LatLng latLng) {
		if (drawerLayout.isDrawerOpen(subMenuGravity)) {
			drawerLayout.closeDrawer(subMenuGravity);
		}
		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
		}
	}

	@Override
	public GeoObject findGeoObject(Marker marker) {
		for (GeoObject geoObject : geoObjectList) {
			if (geoObject.marker != null && geoObject.marker.getId().equals(marker.getId())) {
				return geoObject;
			}
		}
		return null;
	}

	/**
	 * The spot on the map with this coordinate id, or null.
	 */
	protected GeoObject findGeoObject(String coordinateId) {
		for (GeoObject geoObject : geoObjectList) {
			if (geoObject.name != null && geoObject.name.equals(coordinateId)) {
				return geoObject;
			}
		}
		return null;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		GeoObject geoObject = findGeoObject(marker);
		if (geoObject != null) {
			showInfoActivity(geoObject);
		}
	}

	void showInfoActivity(GeoObject geoObject) {
		Intent intent = getIntentToShowInfoActivity();
		intent.putExtra("geo_info", geoObject.toSnapshot());
		startActivityForResult(putAdExtras(intent), REQUEST_CODE_SHOW_INFO);
	}

	/** Hands the server's ad choice on to a screen started from the map. */
	protected Intent putAdExtras(Intent intent) {
		intent.putExtra("ad_name", adInfo.adName);
		intent.putExtra("interstitial_trigger", adInfo.interstitialTrigger);
		intent.putExtra("interstitial_interval", adInfo.interstitialInterval);
		return intent;
	}

	/**
	 * Opens the post screen for a new spot at the centre of the map.
	 */
	private void startPostingNewGeoObject() {
		GeoObject geoObject = createNewGeoObject();
		geoObject.position = map.getCameraPosition().target;
		Intent intent = getIntentToShowEditGeoObjectActivity();
		intent.putExtra("geo_info", geoObject.toSnapshot());
		intent.putExtra("is_edit_geo_object", false);
		startActivityForResult(intent, REQUEST_CODE_EDIT_GEO_OBJECT);
	}

	private void reload() {
		if (map == null) {
			return;
		}
		cancelDownloadGeoObject();
		curObjectArea.expandBy(map, 0.25);
		startDownloadGeoObject();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A posted or edited spot changes what the area holds.
		if ((requestCode == REQUEST_CODE_EDIT_GEO_OBJECT && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_CODE_SHOW_INFO && data != null && data.getBooleanExtra("is_geo_edited", false))) {
			reload();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// log in while no account is stored, its information once one is
		boolean loggedIn = AccountStorage.getAccountCredentials(this) != null;
		menu.findItem(R.id.menu_map_login).setVisible(!loggedIn);
		menu.findItem(R.id.menu_map_account_information).setVisible(loggedIn);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_map_reload) {
			reload();
			return true;
		} else if (id == R.id.menu_map_open_submenu) {
			if (drawerLayout.isDrawerOpen(subMenuGravity)) {
				drawerLayout.closeDrawer(subMenuGravity);
			} else {
				drawerLayout.openDrawer(subMenuGravity);
			}
			return true;
		} else if (id == R.id.menu_map_post_new_geo_object) {
			if (map != null) {
				startPostingNewGeoObject();
			}
			return true;
		} else if (id == R.id.menu_map_login) {
			startActivity(new Intent(this, AccountLoginActivity.class));
			return true;
		} else if (id == R.id.menu_map_account_information) {
			startActivity(new Intent(this, AccountInformationActivity.class));
			return true;
		} else if (id == R.id.menu_map_eula) {
			new EulaDialogFragment(true, this).show(getSupportFragmentManager(), EULA_DIALOG_TAG);
			return true;
		} else if (id == R.id.menu_map_disable_ads) {
			startActivity(new Intent(this, DisableAdsActivity.class));
			return true;
		} else if (id == R.id.menu_map_license) {
			new LicenseDialog().show(getSupportFragmentManager(), "license");
			return true;
		} else if (id == R.id.menu_map_privacy_policy) {
			startActivity(new Intent(this, SimpleWebViewActivity.class)
					.putExtra("web_page_url", getString(StringResources.privacy_policy_web_page_url)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClickEULADialogButton(boolean viewMode, String tag) {
		if (!viewMode) {
			getSharedPreferences("map", MODE_PRIVATE).edit().putBoolean(PREF_KEY_EULA_AGREED, true).apply();
			// the inits that MainApplication holds back until the EULA is agreed to
			MainApplication application = (MainApplication) getApplication();
			application.initAmazonAds();
			application.initMobileAds();
			Adjust.setOfflineMode(false);
			startSdkService();
			adSelector.fetchAdInfo();
		}
	}

	/**
	 * Starts the SDK that MainApplication initialized: app auth, then its own jobs.
	 */
	private void startSdkService() {
		PPSDKManager.sharedManager(this).serviceStart(this, new HashMap<String, String>(), (code, message) -> Unit.INSTANCE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PPSDKManager.sharedManager(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onProgressCancel(String dialogTag) {
		if (PROGRESS_TAG_SEARCH.equals(dialogTag) && searchFuture != null) {
			searchFuture.cancel(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelDownloadGeoObject();
		downloadExecutor.shutdownNow();
		searchExecutor.shutdownNow();
		if (infoWindowAdapter != null) {
			infoWindowAdapter.release();
		}
		adSelector.shutdown();
		clearBannerAd();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);
		disableAdsOptionStateManager.destroy();
	}

	private static Map<String, String> toParams(List<BasicNameValuePair> postList) {
		Map<String, String> params = new HashMap<String, String>();
		for (BasicNameValuePair pair : postList) {
			params.put(pair.getName(), pair.getValue());
		}
		return params;
	}

	private static String apiKey() {
		try {
			return new String(SecretKeyHolder.keyBytes, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
