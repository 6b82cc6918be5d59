/*
 * Lists the user's stamps, or favorites when the application's flag says so, from the local
 * GeoDatabase. On a tap it fetches the matching geo object from the server on one background
 * thread and opens an info screen that the subclass supplies. StampListAdapter reads rows straight
 * from a database cursor and reopens it on every notifyDataSetChanged, so reloadStampListView is
 * how inserts, updates and deletes reach the list. The background task shows a shared progress
 * dialog, rewrites the stored stamp when the server copy differs, and posts UI work back through
 * runOnUiThread; cancelling the dialog interrupts the task. Whether geo info was edited is
 * returned as the activity result and saved across recreation, together with the ad settings
 * passed to the info screen.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ironsource.mediationsdk.IronSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Subclasses supply the parser for the server's XML reply and the Intent of the info screen.
 */
public abstract class MyStampListActivity extends FragmentActivity
		implements ProgressDialogFragment.ProgressCancelListener, YesNoDialogFragment.YesNoDialogListener {

	/**
	 * Tags let the shared dialog callbacks tell which dialog fired them.
	 */
	protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT =
			"tag_progress_dialog_for_downloading_geo_object";
	protected static final String TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP =
			"tag_yes_no_dialog_for_removing_stamp";
	protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
	protected static final String STATE_KEY_AD_NAME = "ad_name";
	protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
	protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";

	ListView listViewStamps;
	/**
	 * Copied from the application in onCreate; it switches the count and confirmation texts and
	 * hides thumbnails.
	 */
	boolean isMaskAsFavorites = false;
	/**
	 * Created once in onCreate, then added and removed again for every download by
	 * showProgressDialog and hideProgressDialog.
	 */
	protected ProgressDialogFragment progressDialogForDownloadingGeoObject;
	private boolean isGeoInfoEdited;
	private String currentAdName;
	private int currentInterstitialTrigger;
	private int currentInterstitialInterval;
	/**
	 * A single thread, so downloads run one after another in the order they were submitted.
	 */
	private ExecutorService httpExecutor;
	private ToastPresenter uiToast;
	private String SERVER_URL;
	/**
	 * Holds only the most recently submitted task, so onProgressCancel can reach only that one.
	 */
	private Future<?> downloadAndShowGeoObjectFuture;

	protected abstract GeoObject analyzeGeoObjectXML(InputStream in) throws AppExceptions.NetworkException;
	protected abstract Intent getIntentToShowInfoActivity();

	/**
	 * Runs on the worker thread and posts the get_just_one_object command with the coordinate id,
	 * then hands the response stream to the subclass parser. Interruption is checked before
	 * connecting and again after the stream opens, so a cancelled task stops without parsing. The
	 * stream and connection are closed in finally, and errors on close are ignored.
	 */
	protected GeoObject getOneGeoObject(String name)
			throws IOException, InterruptedException, AppExceptions.NetworkException {

		if (Thread.interrupted()) throw new InterruptedException();

		InputStream in = null;
		HttpURLConnection con = null;

		try {
			Map<String, String> postParams = new HashMap<>();
			postParams.put("cmd", "get_just_one_object");
			postParams.put("coodinate_id", name);
			postParams.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));

			con = new MultipartPoster().post(SERVER_URL, postParams);

			in = con.getInputStream();
			if (Thread.interrupted()) throw new InterruptedException();

			return analyzeGeoObjectXML(in);

		} finally {
			if(in != null) try{ in.close(); }catch(Exception e){}
			if(con != null) try{ con.disconnect(); }catch(Exception e){}
		}
	}

	/**
	 * Posted to the UI thread because it is called from the worker thread; commitAllowingStateLoss
	 * lets the removal run even after the state was saved. Unknown tags do nothing.
	 */
	protected void hideProgressDialog(final String tag) {

		runOnUiThread(new Runnable() {
			public void run() {
				switch (tag) {

					case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
						if (progressDialogForDownloadingGeoObject != null) {
							FragmentManager fm = getSupportFragmentManager();
							fm.beginTransaction().remove(progressDialogForDownloadingGeoObject)
									.commitAllowingStateLoss();
						}
						break;

					default:
						break;
				}
			}
		});
	}

	/**
	 * When the info screen reports an edit, this marks the result and reloads the list. It then
	 * starts a background resync for every stamp whose coordinate equals the edited snapshot's
	 * name, without reopening the info screen. Each resync replaces
	 * downloadAndShowGeoObjectFuture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (intent != null) {
			// Same extra key that setGeoInfoEditedActivityResult writes, so edits reported through
			// nested screens are recognised here too.
			boolean isGeoInfoEdited = intent.getBooleanExtra("is_geo_edited", false);
			if (isGeoInfoEdited) {
				this.isGeoInfoEdited = true;
				setGeoInfoEditedActivityResult(true);
				reloadStampListView();
				Serializable extra = intent.getSerializableExtra("geo_info");
				if (extra != null) {
					if (extra instanceof GeoObject.GeoObjectSnapshot) {
						GeoObject.GeoObjectSnapshot geoObjectSnapshot = (GeoObject.GeoObjectSnapshot) extra;
						GeoDatabase db = GeoDatabase.getInstance(getApplicationContext());
						List<Stamp> stamps = db.getStampsByCoordinate(geoObjectSnapshot.name);
						for (Stamp stamp : stamps) {
							startDownloadingAndShowingGeoObject(stamp, true);
						}
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_my_stamp_list);

		final MainApplication application = (MainApplication) getApplication();
		isMaskAsFavorites = application.isStampRallyAsFavorites();

		// On a fresh start the ad settings come from the launching intent, with trigger 0 and
		// interval 4 when absent. On recreation they come from the bundle, and the edited result
		// is set again so the caller still sees it.
		if (savedInstanceState == null) {
			isGeoInfoEdited = false;
			Intent intent = getIntent();
			if (intent != null) {
				currentAdName = intent.getStringExtra("ad_name");
				currentInterstitialTrigger = intent.getIntExtra("interstitial_trigger", 0);
				currentInterstitialInterval = intent.getIntExtra("interstitial_interval", 4);
			}

		} else {
			isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
			if (isGeoInfoEdited) {
				setGeoInfoEditedActivityResult(true);
			}
			currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
			currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
			currentInterstitialInterval =  savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
		}

		httpExecutor = Executors.newSingleThreadExecutor();

		uiToast = new ToastPresenter(this);
		SERVER_URL = ServerUrls.getPhpBaseUrl(this);

		// 位置情報ダウンロード中に表示するダイアログ
		progressDialogForDownloadingGeoObject = ProgressDialogFragment.newInstanceWithCancelButton(
				this, getString(StringResources.loading), getString(StringResources.cancel));

		listViewStamps = (ListView) findViewById(ResourceIds.activity_MyStampList_ListView_stampList);

		final StampListAdapter adapter = new StampListAdapter(this);
		listViewStamps.setAdapter(adapter);

		// A tap downloads the object and opens it; a long tap asks whether to remove the stamp.
		// Returning true consumes the long tap, so no click follows it.
		listViewStamps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Stamp stamp = ((StampListAdapter)parent.getAdapter()).getItem(position);
				startDownloadingAndShowingGeoObject(stamp, false);
			}
		});

		listViewStamps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Stamp stamp = ((StampListAdapter)parent.getAdapter()).getItem(position);
				showRemoveStampConfirmationDialog(stamp);
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts a running download; release closes the adapter's cursor.
		httpExecutor.shutdownNow();
		((StampListAdapter)listViewStamps.getAdapter()).release();
		listViewStamps.setAdapter(null);
		listViewStamps = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		IronSource.onPause(this);
	}

	public void onProgressCancel(String tag) {

		switch (tag) {

			// cancel(true) interrupts the worker; the task's finally block still hides the dialog.
			case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
				if (downloadAndShowGeoObjectFuture != null &&
						!downloadAndShowGeoObjectFuture.isDone() &&
						!downloadAndShowGeoObjectFuture.isCancelled()) {
					downloadAndShowGeoObjectFuture.cancel(true);
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshNumberOfStampsText();
		IronSource.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
		outState.putString(STATE_KEY_AD_NAME, currentAdName);
		outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
		outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
	}

	public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag) {
		// do nothing
	}

	public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag) {

		if (TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP.equals(tag)) {
			// The baggage is the stamp id set in showRemoveStampConfirmationDialog; anything else,
			// or null, shows an error toast.
			Serializable extra = dialog.getBaggage();
			if (extra != null && extra instanceof Long) {
				removeStamp((Long) extra);
			} else {
				uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Counts the stamps again on each call. It runs in onResume and after a removal, and is
	 * skipped when the layout has no count view.
	 */
	protected void refreshNumberOfStampsText() {
		GeoDatabase db = GeoDatabase.getInstance(getApplicationContext());
		TextView textViewNumOfStamps = (TextView) findViewById(ResourceIds.activity_MyStampList_TextView_numOfStamps);
		if (textViewNumOfStamps != null) {
			String numberOfStampsText;
			if (isMaskAsFavorites) {
				numberOfStampsText = getString(StringResources.number_of_my_favorites_is_x, db.countStamps());
			} else {
				numberOfStampsText = getString(StringResources.number_of_my_stamp_list_is_x, db.countStamps());
			}
			textViewNumOfStamps.setText(numberOfStampsText);
		}
	}

	protected void reloadStampListView() {

		if (listViewStamps != null) {
			ListAdapter listAdapter = listViewStamps.getAdapter();
			if (listAdapter != null) {
				// For StampListAdapter this call reopens the cursor, which is what makes database
				// changes visible.
				if (listAdapter instanceof ArrayAdapter) {
					((ArrayAdapter) listAdapter).notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The row is deleted first, so the reloaded list and the count both reflect the removal.
	 */
	protected void removeStamp(long id) {
		GeoDatabase db = GeoDatabase.getInstance(getApplicationContext());
		db.deleteStamp(id);
		reloadStampListView();
		refreshNumberOfStampsText();
	}

	/**
	 * RESULT_OK carries "is_geo_edited" back to whichever activity started this one.
	 */
	protected void setGeoInfoEditedActivityResult(boolean isGeoInfoEdited) {

		Intent intent = new Intent();
		intent.putExtra("is_geo_edited", isGeoInfoEdited);
		setResult(RESULT_OK, intent);
		this.isGeoInfoEdited = true;
	}

	protected void showProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (tag) {

					case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
						if (progressDialogForDownloadingGeoObject != null) {
							FragmentManager fm = getSupportFragmentManager();
							fm.beginTransaction().add(progressDialogForDownloadingGeoObject, tag).
									commitAllowingStateLoss();
						}
						break;

					default:
						break;
				}
			}
		});
	}

	protected void showRemoveStampConfirmationDialog(Stamp stamp) {
		String message;
		if (isMaskAsFavorites) {
			message = getString(StringResources.confirmation_of_removing_favorite_spot);
		} else {
			message = getString(StringResources.confirmation_of_removing_stamp);
		}
		// The stamp id travels as the dialog's baggage to onYesNoDialogYes.
		YesNoDialogFragment f = new YesNoDialogFragment(
				null, message, stamp.id, this);
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().add(f, TAG_YES_NO_DIALOG_FOR_REMOVING_STAMP).
				commitAllowingStateLoss();
	}

	/**
	 * Queues a task on the single thread. The task shows the progress dialog, downloads the object
	 * and updates the stored stamp when it differs from the server. Unless it is a background
	 * resync, it then opens the info screen. Each error kind maps to its own toast, and the dialog
	 * is hidden in every case.
	 */
	protected void startDownloadingAndShowingGeoObject(final Stamp stamp, final boolean isBackgroundResync) {

		downloadAndShowGeoObjectFuture = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);

					if (Thread.interrupted()) throw new InterruptedException();
					final GeoObject geoObject = getOneGeoObject(stamp.coordinateId);
					// A null parse result is treated like an I/O failure and ends in the
					// download_error toast.
					if (geoObject == null) throw new IOException();

					// Only name, title and latest picture name are refreshed; the original
					// stampTime is kept.
					if (!stamp.matches(geoObject.toSnapshot())) {
						GeoDatabase geoDatabase = GeoDatabase.getInstance(
								getApplicationContext());
						GeoObject.GeoObjectSnapshot snapshot = geoObject.toSnapshot();
						geoDatabase.updateStamp(stamp.id, snapshot.name,
								snapshot.title, snapshot.getLatestPictureName(),
								stamp.stampTime);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reloadStampListView();
							}
						});
					}

					// Checked again so a task cancelled during the database update does not open
					// the info screen.
					if (Thread.interrupted()) throw new InterruptedException();

					if (!isBackgroundResync) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showInfoActivity(geoObject);
							}
						});
					}

				} catch (InterruptedException e) {
				} catch (AppExceptions.NetworkException e) {
					// This error code means the object was deleted from the map on the server
					// side.
					if ("geo_object_not_found".equals(e.errorCode)) {
						uiToast.showResourceMessage(StringResources.
								that_geo_object_already_removed_from_map, Toast.LENGTH_SHORT);
					} else {
						uiToast.showResourceMessage(StringResources.download_error,
								Toast.LENGTH_SHORT);
					}
				} catch (MultipartPoster.MultipartException e) {
					uiToast.showResourceMessage(StringResources.communication_error,
							Toast.LENGTH_SHORT);
				} catch (Exception e) {
					uiToast.showResourceMessage(StringResources.download_error,
							Toast.LENGTH_SHORT);
				}finally {
					// Runs after success, cancellation and every caught error alike.
					hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
				}
			}
		});
	}

	/**
	 * Forwards the snapshot and the ad settings so the info screen can continue the interstitial
	 * schedule.
	 */
	private void showInfoActivity(GeoObject geoObject) {

		if (geoObject != null) {
			Intent intent = getIntentToShowInfoActivity();
			intent.putExtra("geo_info", geoObject.toSnapshot());
			intent.putExtra("ad_name", currentAdName);
			intent.putExtra("interstitial_trigger", currentInterstitialTrigger);
			intent.putExtra("interstitial_interval", currentInterstitialInterval);
			startActivityForResult(intent, GeoMapActivity.REQUEST_CODE_SHOW_INFO);
		}
	}

	/**
	 * Starts from an empty array; items come only from the cursor, through the overridden getItem
	 * and getCount.
	 */
	private static class StampListAdapter extends CachedImageArrayAdapter<Stamp> {

		private Cursor cursor;
		private LayoutInflater inflater;
		private String imageDirectory;
		private DateFormat dateFormat;
		private boolean maskAsFavorites = false;

		private StampListAdapter(Activity activity) {
			super(activity, 0, new Stamp[]{});

			inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			cursor = openStampCursor(activity);

			imageDirectory = ServerUrls.getThumbnailBaseUrl(activity);

			// 日本語の場合は
			// yyyy年MM月dd日 HH時mm分 と表示する
			if (Locale.getDefault().getLanguage()
					.equals(Locale.JAPAN.getLanguage())) {
				// For Japanese the pattern is fixed; other languages use the locale's long date
				// with medium time.
				dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分");
			} else {
				// それ以外はロケールの日時形式で表示する
				dateFormat = DateFormat.getDateTimeInstance(
						DateFormat.LONG, DateFormat.MEDIUM);
			}

			MainApplication application = (MainApplication)activity.getApplication();
			maskAsFavorites = application.isStampRallyAsFavorites();
		}

		private Cursor openStampCursor(Context context) {
			return GeoDatabase.getInstance(context).queryAllStamps();
		}

		/**
		 * After this, getCount returns 0 and getItem returns null, and a null dateFormat makes
		 * getView show placeholders.
		 */
		@Override
		public void release() {
			super.release();
			inflater = null;
			cursor.close();
			cursor = null;
			dateFormat = null;
		}

		@Override
		@Nullable public Stamp getItem(int position) {
			// Moves to the row and builds a new Stamp on every call; null once the cursor is
			// closed.
			if (cursor == null || cursor.isClosed()) return null;

			cursor.moveToPosition(position);
			return GeoDatabase.readStamp(cursor);
		}

		@Override
		public int getCount() {
			if (cursor == null || cursor.isClosed()) return 0;

			return cursor.getCount();
		}

		@Override
		@NonNull public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(LayoutIds.view_list_item_stamp, parent, false);
			}

			final String imageDirectory = this.imageDirectory;
			final DateFormat dateFormat = this.dateFormat;

			final Stamp stamp = getItem(position);
			ImageView imageViewCap = (ImageView) view.findViewById(ResourceIds.view_listItemStamp_ImageView_top);
			TextView textViewTime = (TextView) view.findViewById(
					ResourceIds.view_listItemStamp_TextView_stampTime);
			TextView textViewName = (TextView) view.findViewById(
					ResourceIds.view_listItemStamp_TextView_pointName);

			if (maskAsFavorites) {
				imageViewCap.setVisibility(View.GONE);
			} else {
				imageViewCap.setVisibility(View.VISIBLE);
			}

			String time;
			String name;

			// Without a row or after release both texts read "???" and the image is cleared.
			if (stamp != null && imageDirectory != null && dateFormat != null) {

				if (maskAsFavorites) {
					imageViewCap.setImageDrawable(null);
				} else {
					if (stamp.topPictureThumbnailFileName != null) {
						imageViewCap.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The URL is the thumbnail base, a slash, then the file name; for example
						// "base" and "a.jpg" give "base/a.jpg".
						loadImage(imageDirectory + '/' + stamp.topPictureThumbnailFileName, imageViewCap);
					} else {
						// Stamps without a thumbnail show the red stamp icon, centred instead of
						// cropped.
						imageViewCap.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						imageViewCap.setImageResource(DrawableRes.ic_stamp_red);
					}
				}

				time = dateFormat.format(new Date(stamp.stampTime));
				name = stamp.name;

			} else {
				imageViewCap.setImageDrawable(null);
				time = "???";
				name = "???";
			}

			textViewTime.setText(time);
			textViewName.setText(name);

			return view;
		}

		@Override
		public void notifyDataSetChanged() {
			// The old cursor is closed before it is replaced, so no cursor is left open and the
			// count reflects the current table.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			cursor = openStampCursor(getContext());
			super.notifyDataSetChanged();
		}
	}
}
