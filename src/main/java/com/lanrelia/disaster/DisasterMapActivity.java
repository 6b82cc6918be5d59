/*
 * Extends the shared map screen with a disaster keyword search that runs on one background thread
 * and places its own pins next to the regular downloaded ones. onCreate builds the search submenu,
 * onMapReady loads the keyword pin icon, and the search button either passes the text to the
 * inherited ID search or word jump (spinner position 0) or posts it to the server through
 * startDisasterKeywordSearch. Keyword results live in disasterKeywordSearchGeoObjectList, which is
 * only changed inside UI-thread code. downloadGeoObjects drops downloaded objects whose name
 * matches a keyword result, and both findGeoObject overloads fall back to that list. Each run of
 * the search task ends by restarting the regular download.
 */
package com.lanrelia.disaster;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrelia.geoobjectmap.AlertMessageDialog;
import com.lanrelia.geoobjectmap.AppExceptions;
import com.lanrelia.geoobjectmap.GeoMapActivity;
import com.lanrelia.geoobjectmap.DisplayUtils;
import com.lanrelia.geoobjectmap.ProgressDialogFragment;
import com.lanrelia.geoobjectmap.ItemListHolder;
import com.lanrelia.geoobjectmap.GeoObjectInfoWindowAdapter;
import com.lanrelia.geoobjectmap.GeoObject;
import com.lanrelia.geoobjectmap.MapBounds;
import com.lanrelia.geoobjectmap.MultipartPoster;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Also acts as the listener of the search-target spinner, so onItemSelected and onNothingSelected
 * below belong to that spinner.
 */
public class DisasterMapActivity extends GeoMapActivity implements AdapterView.OnItemSelectedListener {

	/**
	 * The same tag shows the keyword progress dialog and lets onProgressCancel recognise a cancel
	 * coming from it.
	 */
	private static final String PROGRESS_TAG_DISASTER_KEYWORD_SEARCH = "disaster_keyword_search";

	private EditText editTextKeywordSearch;
	private Spinner spinnerKeywordSearch;
	private ImageView keywordSearchPinSampleImageView;

	private ProgressDialogFragment disasterKeywordProgressDialogFragment;

	/**
	 * A single-thread executor, so a new search queued after a cancel only starts once the
	 * previous task has returned.
	 */
	private ExecutorService disasterKeywordSearchExecutor;
	/**
	 * Kept so a new search, the dialog's cancel button or onDestroy can interrupt the running
	 * search through cancel(true).
	 */
	private Future<?> disasterKeywordSearchFuture;

	/**
	 * Set in onMapReady before super.onMapReady, so the icon exists by the time any keyword pin is
	 * built.
	 */
	private BitmapDescriptor disasterKeywordSearchPinImage;

	/**
	 * Each entry gets its marker in the same UI task that adds it, which
	 * clearAllDisasterKeywordGeoObjects relies on when it removes the markers.
	 */
	private List<GeoObject> disasterKeywordSearchGeoObjectList = new ArrayList<GeoObject>();

	private GenreSearchFragment genreSearchFramgent;

	/**
	 * getView builds the closed spinner's view as a plain 16sp TextView, so the layout resource
	 * passed as 0 is not used there; drop-down rows use the resource set in onCreate.
	 */
	private static class SearchTargetAdapter extends ArrayAdapter<String> {

		public SearchTargetAdapter(Context context, String[] objects) {
			super(context, 0, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is cast straight to TextView, which holds because this method is the
			// one that creates those views.
			TextView result = (TextView) convertView;
			if (result == null) {
				result = new TextView(getContext());
				result.setTextSize(16);
			}
			result.setText(getItem(position));
			return result;
		}

	}

	/**
	 * Markers must be removed from the map before the list is cleared, or the pins would stay
	 * visible with nothing left to find them by.
	 */
	private void clearAllDisasterKeywordGeoObjects() {
		for (GeoObject geoObject : disasterKeywordSearchGeoObjectList) {
			geoObject.marker.remove();
		}
		disasterKeywordSearchGeoObjectList.clear();
	}

	private MarkerOptions createDisasterKeywordMarkerOptions(GeoObject geoObject) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.draggable(false);
		// Anchor (0.5, 0.920) puts the map position at the horizontal centre, 92% of the way down
		// the keyword pin image; regular pins use 0.918.
		markerOptions.anchor(0.5f, 0.920f);
		markerOptions.position(geoObject.position);
		String title = geoObject.title;
		markerOptions.title(title == null ? "" : title);
		// The snippet is the raw coordinates, for example "35.0, 139.5".
		markerOptions.snippet(geoObject.position.latitude + ", " + geoObject.position.longitude);
		markerOptions.icon(disasterKeywordSearchPinImage);
		return markerOptions;
	}

	/**
	 * Returns a camera move that fits every given object with 80dp of padding, or null for a null
	 * or empty list. Example: (35.1, 139.2) and (34.9, 139.6) give southwest (34.9, 139.2) and
	 * northeast (35.1, 139.6); a single object gives bounds that shrink to its own point.
	 */
	private CameraUpdate getBoundCameraUpdate(List<GeoObject> geoObjectList) {
		if (geoObjectList != null && geoObjectList.size() != 0) {
			Iterator<GeoObject> itr = geoObjectList.iterator();
			LatLng latLng = itr.next().position;
			double maxLat = latLng.latitude, minLat = latLng.latitude;
			double maxLon = latLng.longitude, minLon = latLng.longitude;

			while (itr.hasNext()) {
				latLng = itr.next().position;
				double lat = latLng.latitude, lon = latLng.longitude;
				if (lat > maxLat)
					maxLat = lat;
				if (lat < minLat)
					minLat = lat;
				if (lon > maxLon)
					maxLon = lon;
				if (lon < minLon)
					minLon = lon;
			}

			LatLng northeast = new LatLng(maxLat, maxLon);
			LatLng southwest = new LatLng(minLat, minLon);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);
			return CameraUpdateFactory.newLatLngBounds(bounds, DisplayUtils.dpToPx(this, 80f));
		}

		return null;
	}

	/**
	 * Posted to the UI thread because it is called from the search worker;
	 * dismissAllowingStateLoss avoids failing if the activity state has already been saved.
	 */
	private void hideDisasterKeywordSearchProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disasterKeywordProgressDialogFragment.dismissAllowingStateLoss();
			}
		});
	}

	/**
	 * Restarts the inherited download so downloadGeoObjects runs again against the current keyword
	 * list; the 0.25 passed to expandBy is applied to the current area first.
	 */
	private void reloadGeoObjects() {
		cancelDownloadGeoObject();
		curObjectArea.expandBy(map, 0.25);
		startDownloadGeoObject();
	}

	/**
	 * Also posted to the UI thread, as it runs at the start of the worker task.
	 */
	private void showDisasterKeywordSearchProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				disasterKeywordProgressDialogFragment.show(getSupportFragmentManager(), PROGRESS_TAG_DISASTER_KEYWORD_SEARCH);
			}
		});
	}

	/**
	 * Cancelling the previous future interrupts it; the new task waits in the single-thread
	 * executor until that task leaves its finally block.
	 */
	private void startDisasterKeywordSearch(final int searchTarget, final String keyword) {
		if (disasterKeywordSearchFuture != null) {
			disasterKeywordSearchFuture.cancel(true);
		}

		disasterKeywordSearchFuture = disasterKeywordSearchExecutor.submit(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection urlConnection = null;
				InputStream inputStream = null;

				try {
					showDisasterKeywordSearchProgressDialog();

					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "get_objects_by_keyword");
					params.put("keywords", keyword);
					// The target is the spinner position; this method is only reached for
					// positions other than 0.
					params.put("keyword_search_target", String.valueOf(searchTarget));
					// Thread.interrupted clears the flag while reading it, so each check turns a
					// cancel into exactly one InterruptedException between the network and parse
					// steps.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					urlConnection = new MultipartPoster().post(SERVER_URL, params);

					inputStream = urlConnection.getInputStream();
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					final List<GeoObject> geoObjectList = analyzeGeoObjectsXML(inputStream);
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}

					// An empty result is raised as MaintenanceException so the catch shows its
					// "not found" text as the message.
					if (geoObjectList == null || geoObjectList.size() == 0) {
						throw new AppExceptions.MaintenanceException(getString(R.string.spot_corresponding_to_keyword_was_not_found));
					}

					// マップの拡大レベルを、キーワード検索結果全体が収まる大きさに調整する
					final CameraUpdate cameraUpdate = getBoundCameraUpdate(geoObjectList);

					// PIN設置
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Earlier keyword pins are replaced, not added to, so only the latest
							// search is shown.
							clearAllDisasterKeywordGeoObjects();
							disasterKeywordSearchGeoObjectList.addAll(geoObjectList);
							for (GeoObject geoObject : disasterKeywordSearchGeoObjectList) {
								MarkerOptions markerOptions = createDisasterKeywordMarkerOptions(geoObject);
								geoObject.marker = map.addMarker(markerOptions);
							}
							// Closes the submenu drawer so the new pins are not hidden behind it.
							if (drawerLayout.isDrawerOpen(subMenuGravity)) {
								drawerLayout.closeDrawer(subMenuGravity);
							}
							if (map != null && cameraUpdate != null) {
								map.animateCamera(cameraUpdate);
							}
						}
					});

				} catch (Exception e) {

					String errorMessage;
					// Interrupts, maintenance messages and MultipartException each get their own
					// text; any other failure, including IOException or XmlPullParserException,
					// gets the generic keyword-search failure text.
					if (e instanceof InterruptedException) {
						errorMessage = getString(R.string.has_been_canceld);

					} else if (e instanceof AppExceptions.MaintenanceException) {
						errorMessage = ((AppExceptions.MaintenanceException) e).message;

					} else if (e instanceof MultipartPoster.MultipartException) {
						errorMessage = getString(R.string.communication_error);

					} else {
						errorMessage = getString(R.string.failed_to_search_by_keyword);
					}

					uiToast.show(errorMessage, Gravity.NO_GRAVITY);

					// Any failed or cancelled search also removes the previous keyword pins.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearAllDisasterKeywordGeoObjects();
						}
					});

				} finally {
					// Close errors are ignored so one failing close cannot stop the other close or
					// the reload below.
					hideDisasterKeywordSearchProgressDialog();
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception e) {
					}
					try {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					} catch (Exception e) {
					}

					// Both UI tasks are posted from this thread in order, so the reload runs after
					// the keyword list is filled and the fresh download filters against the new
					// results.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadGeoObjects();
						}
					});
				}
			}
		});
	}

	@Override
	protected List<GeoObject> analyzeGeoObjectsXML(InputStream inputStream) throws AppExceptions.ServerErrorException,
			AppExceptions.TooManyGeoObjectsException, InterruptedException, XmlPullParserException {
		return GeoObjectParser.parseGeoObjects(inputStream);
	}

	@Override
	protected void buildMarkerOptions(GeoObject geoObject, MarkerOptions markerOptions) {
		markerOptions.draggable(false);
		// Regular pins use the default icon and a 0.918 anchor, a little different from the
		// keyword pins.
		markerOptions.anchor(0.5f, 0.918f);
		markerOptions.position(geoObject.position);
		String title = geoObject.title;
		markerOptions.title(title == null ? "" : title);
		markerOptions.snippet(geoObject.position.latitude + ", " + geoObject.position.longitude);
		markerOptions.icon(getDefaultPinIcon());
	}

	/**
	 * The base class builds DisasterGeoObject instances through this factory.
	 */
	@Override
	protected GeoObject createNewGeoObject() {
		return new DisasterGeoObject();
	}

	@Override
	protected ItemListHolder downloadGeoObjects(MapBounds objectArea) throws AppExceptions.ServerErrorException,
			AppExceptions.TooManyGeoObjectsException, IOException, InterruptedException, XmlPullParserException {
		ItemListHolder itemListHolder = super.downloadGeoObjects(objectArea);
		List<GeoObject> geoObjectList = itemListHolder.items;

		// Matches are gathered first and removed afterwards, since removing inside the loop over
		// geoObjectList would break its iterator. Example: keyword names {A}, downloaded {A, B}
		// leaves {B}, so spot A keeps only its keyword pin.
		if (geoObjectList != null && geoObjectList.size() > 0 && disasterKeywordSearchGeoObjectList != null
				&& disasterKeywordSearchGeoObjectList.size() > 0) {
			List<GeoObject> matchList = new ArrayList<GeoObject>();
			for (GeoObject keywordResult : disasterKeywordSearchGeoObjectList) {
				for (GeoObject downloaded : geoObjectList) {
					if (downloaded.name.equals(keywordResult.name)) {
						matchList.add(downloaded);
					}
				}
			}
			for (GeoObject geoObject : matchList) {
				geoObjectList.remove(geoObject);
			}
		}
		return itemListHolder;
	}

	/**
	 * Falls back to keyword pins by comparing marker IDs when the base class has no match.
	 */
	@Override
	public GeoObject findGeoObject(Marker marker) {
		GeoObject geoObject = super.findGeoObject(marker);
		if (geoObject == null && disasterKeywordSearchGeoObjectList != null) {
			String id = marker.getId();
			for (GeoObject go : disasterKeywordSearchGeoObjectList) {
				if (go.marker.getId().equals(id)) {
					return go;
				}
			}
		}
		return geoObject;
	}

	@Override
	protected GeoObject findGeoObject(String title) {
		GeoObject geoObject = super.findGeoObject(title);
		if (geoObject == null) {
			// Any exception during the scan, for example from a null name, is caught and the
			// method returns whatever it had found so far, usually null.
			try {
				for (GeoObject go : disasterKeywordSearchGeoObjectList) {
					if (go.name.equals(title)) {
						geoObject = go;
						break;
					}
				}
			} catch (Exception e) {
				// geoObject is null
			}
		}
		return geoObject;
	}

	@Override
	protected Integer getClusteringIconColor() {
		// Eight hex digits are read as #AARRGGBB, so a0 is the alpha, roughly 63% opaque.
		return Color.parseColor("#a0ff2578"); // 桃色
	}

	@Override
	protected GeoObjectInfoWindowAdapter getInfoWindowAdapter() {
		return new DisasterInfoWindowAdapter(this, this);
	}

	@Override
	protected Intent getIntentToShowEditGeoObjectActivity() {
		return new Intent(this, EditDisasterSpotActivity.class);
	}

	@Override
	protected Intent getIntentToShowInfoActivity() {
		return new Intent(this, DisasterSpotInfoActivity.class);
	}

	@Override
	protected List<BasicNameValuePair> getPostListOfGetGeoObjects(MapBounds objectArea) {
		List<BasicNameValuePair> postList = super.getPostListOfGetGeoObjects(objectArea);
		// Adds the genre filter from the submenu fragment to every regular download request.
		genreSearchFramgent.addGenreParam(postList);
		return postList;
	}

	@Override
	protected boolean isMarkerClusteringEnabled() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An edit result, or an info, timeline or stamp-list result flagged is_geo_edited, clears
		// keyword pins because their data may now be stale.
		if (requestCode == REQUEST_CODE_EDIT_GEO_OBJECT
				|| (requestCode == REQUEST_CODE_SHOW_INFO && data != null && data.getBooleanExtra("is_geo_edited", false))) {
			clearAllDisasterKeywordGeoObjects();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClickEULADialogButton(boolean positiveButton, String nonAgreedVersionName) {
		// Declining the EULA first shows a notice about individual pins, then the base class
		// handles the choice.
		if (!positiveButton) {
			AlertMessageDialog.newInstance(getString(R.string.about_individual_pins_title), getString(R.string.about_individual_pins_message))
					.show(getSupportFragmentManager(), "about_personal_pins");
		}
		super.onClickEULADialogButton(positiveButton, nonAgreedVersionName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up after super.onCreate, which must already have set the content view containing
		// the submenu.
		genreSearchFramgent = (GenreSearchFragment) getSupportFragmentManager().findFragmentById(R.id.view_mapSubMenu_fragment_genreSearch);
		TextView refineSearchTextView = (TextView) findViewById(R.id.view_mapSubMenu_textView_shiborikomiSearchTitle);
		refineSearchTextView.setText(R.string.refine_search);

		// Created here and shut down in onDestroy; each keyword search is submitted to it.
		disasterKeywordSearchExecutor = Executors.newSingleThreadExecutor();

		// 災害時情報「キーワード検索」サブメニューの作成
		disasterKeywordProgressDialogFragment = ProgressDialogFragment.newInstance(this, getString(R.string.now_searching));

		// The inherited place-name jump views are relabelled and reused as the keyword search
		// input and button.
		TextView jumpSearchTextView = (TextView) findViewById(R.id.view_mapSubMenu_textView_chimeiSearch);
		jumpSearchTextView.setText(R.string.keyword_sarch);
		editTextKeywordSearch = (EditText) findViewById(R.id.view_mapSubMenu_edit_jump);
		Button jumpButton = (Button) findViewById(R.id.view_mapSubMenu_btn_jump);
		jumpButton.setText(R.string.start_searching);
		jumpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTextKeywordSearch.clearFocus();
				int searchTarget = spinnerKeywordSearch.getSelectedItemPosition();

				String keyword = editTextKeywordSearch.getText().toString();
				if (TextUtils.isEmpty(keyword)) {
					uiToast.show(R.string.keyword_not_enterd, Gravity.NO_GRAVITY);
					return;
				}

				// Position 0 keeps the inherited behaviour: "id:" followed by digits searches by
				// ID, anything else is a word jump.
				if (searchTarget == 0) {
					try {
						if (keyword.startsWith("id:")) {
							// find takes the first digit run, so "id:123" searches "123" and
							// "id:abc" shows the invalid-ID toast.
							Pattern pattern = Pattern.compile("[\\d]+");
							Matcher matcher = pattern.matcher(keyword);
							if (matcher.find()) {
								startSearchGeoObjectByID(matcher.group(), false);
							} else {
								uiToast.show(R.string.invalid_coordinateId, Gravity.NO_GRAVITY);
							}
						} else {
							startWordJump(keyword);
						}
					} catch (RejectedExecutionException e) {
						uiToast.show(R.string.error, Gravity.NO_GRAVITY);
					}
				} else {
					startDisasterKeywordSearch(searchTarget, keyword);
				}
			}
		});

		// The inflated keyword search view is inserted right after the jump-search title inside
		// that title's parent LinearLayout.
		View jumpSearchTitleLayout = findViewById(R.id.view_mapSubMenu_linearLayout_chimeiSearchTitle);
		LinearLayout linearLayout = (LinearLayout) jumpSearchTitleLayout.getParent();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout disasterKeywordSearch = (LinearLayout) layoutInflater.inflate(R.layout.view_disaster_keyword_search, linearLayout, false);

		keywordSearchPinSampleImageView = (ImageView) disasterKeywordSearch
				.findViewById(R.id.view_disasterKeywordSearch_imageView_pin);
		spinnerKeywordSearch = (Spinner) disasterKeywordSearch.findViewById(R.id.view_disasterKeywordSearch_spinner);
		String[] itemArray = getResources().getStringArray(R.array.disaster_search_target_array);
		ArrayAdapter<String> searchTargetAdapter = new SearchTargetAdapter(this, itemArray);
		searchTargetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerKeywordSearch.setAdapter(searchTargetAdapter);
		spinnerKeywordSearch.setOnItemSelectedListener(this);
		// Position 2 is the default target; any non-zero position shows the pin sample through
		// onItemSelected.
		spinnerKeywordSearch.setSelection(2);
		LinearLayout.LayoutParams disasterKeywordSearchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		disasterKeywordSearchParams.gravity = Gravity.CENTER_VERTICAL;

		linearLayout.addView(disasterKeywordSearch, linearLayout.indexOfChild(jumpSearchTitleLayout) + 1, disasterKeywordSearchParams);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only a search that is still running is cancelled; shutdownNow then interrupts whatever
		// the executor is running and drops queued tasks.
		if (disasterKeywordSearchFuture != null && !disasterKeywordSearchFuture.isCancelled() && !disasterKeywordSearchFuture.isDone()) {
			disasterKeywordSearchFuture.cancel(true);
		}
		disasterKeywordSearchExecutor.shutdownNow();
		disasterKeywordSearchExecutor.shutdown();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The sample pin is hidden for position 0, because that path places no keyword pins.
		keywordSearchPinSampleImageView.setVisibility(position == 0 ? ImageView.GONE : ImageView.VISIBLE);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Created here, once the Maps API is ready, and before super so keyword pins made after
		// this call can use it.
		disasterKeywordSearchPinImage = BitmapDescriptorFactory.fromResource(R.drawable.pin_disaster_keyword);
		super.onMapReady(googleMap);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reload clears keyword pins and then falls through to super, so the base reload still
		// runs.
		if (item.getItemId() == R.id.menu_map_reload) {
			clearAllDisasterKeywordGeoObjects();
		}
		if (item.getItemId() == R.id.menu_map_about_marker_pins) {
			new DisasterMarkerPinDescriptionDialogFragment().show(getSupportFragmentManager(), "about_marker_pins");
			return true;
		}
		// The timeline and the stamp list hand back "is_geo_edited" as the info screen does.
		if (item.getItemId() == R.id.menu_map_show_timeline) {
			startActivityForResult(putAdExtras(new Intent(this, DisasterTimelineActivity.class)), REQUEST_CODE_SHOW_INFO);
			return true;
		} else if (item.getItemId() == R.id.menu_map_my_stamp_list) {
			startActivityForResult(putAdExtras(new Intent(this, DisasterMyStampListActivity.class)), REQUEST_CODE_SHOW_INFO);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressCancel(String dialogTag) {
		// Cancelling the keyword dialog interrupts the search; the task then shows the cancel
		// message and still runs its finally block.
		if (PROGRESS_TAG_DISASTER_KEYWORD_SEARCH.equals(dialogTag)) {
			if (disasterKeywordSearchFuture != null) {
				disasterKeywordSearchFuture.cancel(true);
			}
		}
		super.onProgressCancel(dialogTag);
	}

	public void onTimeSet(String dialogTag, TimePicker view, int hour, int minute) {
		// A changed time marks regular objects for a new download.
		setIsNeedToReDownload(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Passes window focus changes on to the genre fragment.
		genreSearchFramgent.onWindowFocus(hasFocus);
	}

}
