/*
 * Shows one geo object as a ListView: a header with the title, thumbnails, rating bars, stamp or
 * favorite button, like button and view-on-map button, then the comments, then a footer for
 * paging. onCreate takes the object snapshot in geoInfo from the launch Intent or from saved
 * state, builds the header and footer, and starts the first comment download. Server work
 * (comments, reloading the object, posting a comment, removal requests, likes) runs on the
 * single-thread httpExecutor as POSTs to SERVER_URL, each carrying a cmd field, and results return
 * through runOnUiThread. Likes, stamps and removal requests are also recorded in local databases,
 * and each change calls setGeoInfoEditedActivityResult so the calling screen gets the updated
 * snapshot. Footer, rectangle and interstitial ads appear only while isAdsDisableMode is false,
 * and a local broadcast can switch that flag on.
 */
package com.lanrelia.geoobjectmap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.growthpush.GrowthPush;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;
import com.lanrelia.geoobjectmap.AppExceptions.AlreadyRequestedException;
import com.lanrelia.geoobjectmap.AppExceptions.MaintenanceException;
import com.lanrelia.geoobjectmap.AppExceptions.NetworkException;
import com.lanrelia.geoobjectmap.CommentLikeParser.CommentLikeResult;
import com.lanrelia.geoobjectmap.GeoObject.GeoObjectSnapshot;
import com.lanrelia.geoobjectmap.GeoObjectLikeParser.GeoObjectLikeResult;
import com.lanrelia.geoobjectmap.MultipartPoster.MultipartException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract: subclasses supply the map and edit intents, the share text and the parser for one
 * object. The dialog, image picker and comment-row callbacks are implemented here and told apart
 * by the fragment tag they carry.
 */
public abstract class GeoInfoActivity extends FragmentActivity
implements ProgressDialogFragment.OnProgressCancelListener, YesNoDialogFragment.YesNoDialogListener,
	ImagePickerDialogFragment.PhotoUriCallback, CommentAdapter.OnCommentActionListener
{
	/**
	 * Tag of the dialog that recommends the ad-free option; a Yes on this tag opens
	 * DisableAdsActivity and marks the return so onStart rechecks the subscription.
	 */
	public static final String TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION = "yes_no_dialog_recommending_disable_ads_option";
	
	/**
	 * Bundle keys for onSaveInstanceState. The ad name, trigger, interval and map-button keys also
	 * serve as Intent extra names, both when reading the launch Intent and when starting
	 * EditLatLngActivity.
	 */
	protected final static String STATE_KEY_GEO_INFO = "geo_info";
	protected final static String STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT = "is_shown_write_comment_fragment";
	protected final static String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
	
	protected final static String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
	protected final static String STATE_KEY_AD_NAME = "ad_name";
	protected final static String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
	protected final static String STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON = "is_show_view_on_map_button";
	protected final static String STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY = "is_return_from_disable_ads_activity";
	protected final static String STATE_KEY_TEMP_CAMERA_URI = "temp_camera_uri";

	/**
	 * Tags given to the yes/no dialogs; onYesNoDialogYes compares the returned tag against them to
	 * decide what a Yes confirms.
	 */
	protected final static String YES_NO_TAG_REMOVE_STAMP = "remove_stamp";
	protected final static String YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT = "remove_request_removing_geo_object";

	/**
	 * Progress dialog tags. onProgressCancel handles only the comment post and location tags, so
	 * PROGRESS_TAG_REMOVE_REQUEST has no cancel action there.
	 */
	private final static String PROGRESS_TAG_COMMENT_POST = "comment_post";
	private final static String PROGRESS_TAG_REMOVE_REQUEST = "remove_request";
	private final static String PROGRESS_TAG_GET_LOCATION = "get_location";

	private GeoDatabase myDatabaseHelper;
	/**
	 * Replaced on the worker thread by startOneGeoObjectDownloading, written to the saved state
	 * and passed back to the caller in the result Intent.
	 */
	protected GeoObjectSnapshot geoInfo;
	/**
	 * Read from the Intent or the saved state before onCreateHeaderView uses it to show or hide
	 * the view-on-map button.
	 */
	protected boolean isShowViewOnMapButton = true;

	private View headerView;
	private Button headerBtnStamp;
	private FrameLayout headerPicturesParent;
	private View headerHorizontalScrollViewPictures;
	protected ImageButton imgBtnEditGeoObject;
	private View headerProgress;
    private ViewGroup likeButtonViewGroup;
    private ViewGroup viewOnMapButtonViewGroup;
	/**
	 * Shared by every header thumbnail; onCreate sets its size and left margin from the screen
	 * density.
	 */
	private LinearLayout.LayoutParams topPicParams;

	private View footerView;
	private View footerProgress;
	private Button footerBtnContinue;
	private TextView footerTextNoComment;
	
	private RelativeLayout rlayoutFooterAdParent;
	private RelativeLayout rlayoutRectangleAdParent;
	private View separatorViewOfRectangleAdParent;
	
	private ListView listView;
	private ImageButton imgBtnWriteFragmentSwitcher;
	
	/**
	 * One Future for each kind of background job. Comment download and both like posts skip a new
	 * request while one is still running; comment post, removal request and object reload cancel
	 * the earlier one instead.
	 */
	private Future<?> postCommentFuture;
	private Future<?> getCommentFuture;
	private Future<?> postRemoveRequestFuture;
	private Future<?> postIncreaseDecreaseLikesOfCommentFuture;
	private Future<?> getOneGeoObjectFuture;
	private Future<?> postIncreaseDecreaseLikesOfGeoObjectFuture;
	/**
	 * Built lazily on the first animated refresh, then reused; its listeners always reset the
	 * button scale to 1 on end or cancel.
	 */
	private ValueAnimator stampButtonAnimator;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private ProgressDialogFragment gettingLocationProgressDialog;
	protected com.lanrelia.geoobjectmap.ToastPresenter uiToast;
	/**
	 * Five-thread pool for thumbnail loaders, kept apart from httpExecutor so image loads do not
	 * wait behind server requests.
	 */
	private ExecutorService pictureExecutor;
	/**
	 * Content URI the camera writes to. It is saved under STATE_KEY_TEMP_CAMERA_URI because the
	 * picker result can arrive in a recreated instance.
	 */
	protected Uri temp_camera_uri;

	/**
	 * Kept only for ADG views, so onResume and onPause can start and pause them and
	 * clearBannerAndRectangleAds can pause and drop them.
	 */
	private ADG adGeneFooterBannerView;
	private ADG adGeneRectangleView;
	private RectangleBannerAd adViewSetterForRectangle;
	private FooterBannerAd adViewSetterForFooter;
	private WriteCommentFragment writeFragment;
	protected BillingManager disableAdsOptionStateManager;
	/**
	 * Main-looper handler; it holds the delayed checkGettingLocationRunnable, which
	 * stopUpdatingLocationForStampRally removes.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by setGeoInfoEditedActivityResult. When it is restored as true, onCreate sets the result
	 * Intent again on the new instance.
	 */
	private boolean isGeoInfoEdited;
	private String SERVER_URL;
	private String THUMBNAIL_URL;
	/**
	 * Ad network name, interstitial trigger (0 means try an interstitial in onCreate) and how many
	 * opens to skip between interstitials.
	 */
	private String currentAdName;
	private int currentInterstitialTrigger;
	private int currentInterstitialInterval;
	/**
	 * True from the moment the recommendation dialog opens DisableAdsActivity until the next
	 * onStart, which rechecks the subscription once.
	 */
	private boolean isReturnFromDisableAdsActivity;
	private com.google.android.gms.ads.InterstitialAd adMobInterstitial;
	private ADGInterstitial adGeneInterstitial;
	/**
	 * Single thread, so server requests run one at a time in the order they were submitted, and a
	 * queued request waits for the running one.
	 */
	private ExecutorService httpExecutor;
	
	/**
	 * onClickViewOnMapButton adds flags and a data URI to the returned Intent before starting it.
	 */
	protected abstract Intent getGeoMapActivityIntent();
	protected abstract Intent getEditActivtiyIntent();
	/**
	 * Parses the get_just_one_object response; a null result makes startOneGeoObjectDownloading
	 * show the object update error.
	 */
	protected abstract GeoObject analyzeGeoObjectXML(InputStream input)
		throws NetworkException,
		InterruptedException, XmlPullParserException;
	
	/**
	 * The ad helpers are created here, before onCreate, so they exist whenever setRectangleAd or
	 * setFooterBannerAd runs.
	 */
	public GeoInfoActivity()
	{
		adViewSetterForRectangle = new RectangleBannerAd();
		adViewSetterForFooter = new FooterBannerAd();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back is consumed only on key-up while the write-comment fragment is visible, and then it
		// just hides the fragment. Otherwise the key, and back's key-down, go to the default
		// handling.
		switch (event.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP && !writeFragment.isHidden())
			{
				hideWriteCommentFragment();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Release resources for the UI of current comment adapter.
	 */
	protected void disposeCurAdapter()
	{
		// Called from onDestroy. It releases the adapter's UI resources and detaches it from the
		// list, so later list updates through getCurAdapter find no adapter.
		CommentAdapter adapter = getCurAdapter();
		if (adapter != null)
		{
			adapter.release();
		}
		
		if (listView != null)
		{
			listView.setAdapter(null);
		}
	}
	
	protected String getAppInfoText()
	{
		// Joins the two localized text pieces around the app name, then adds a newline and the
		// store page URL built from this package name.
		return getString(R.string.from_this_app_start_of_text) + getString(R.string.app_name) + getString(R.string.from_this_app_end_of_text)
				+ "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
	}

	protected abstract String createShareText();

	/**
	 * Returns the current adapter.
	 */
	protected CommentAdapter getCurAdapter()
	{
		// onCreate adds a header and footer before setAdapter, so ListView hands back a
		// WrapperListAdapter. The cast depends on that order, and the wrapped CommentAdapter is
		// what is returned.
		if (listView != null)
		{
			ListAdapter headerAdapter = listView.getAdapter();

			if (headerAdapter != null)
			{
				WrapperListAdapter wrapperAdapter = (WrapperListAdapter)headerAdapter;
				return (CommentAdapter)wrapperAdapter.getWrappedAdapter();
			}
		}

		return null;
	}

	/**
	 * Returns the current number of comments.
	 */
	protected int getCurNumOfComments()
	{
		// Counts comments only, because the count comes from the wrapped adapter and so leaves out
		// the header and footer rows.
		CommentAdapter adapter = getCurAdapter();
		if (adapter != null)
		{
			return adapter.getCount();
		} 
		else
		{
			return 0;
		}
	}

	protected String getReputationText()
	{
		BigDecimal ave_score;
		// BigDecimal rounds half-up to two places. For example, rating 3.456 with 12 ratings gives
		// "3.46   / 12", placed between the two localized strings.
		ave_score = BigDecimal.valueOf(geoInfo.rating);
		ave_score = ave_score.setScale(2, RoundingMode.HALF_UP);
		return getString(R.string.reputation_avg_colon) + ave_score.toString() + "   / " + geoInfo.getTotalCount() + getString(R.string.ken);
	}

	protected String getGeoNameWithSquareBrackets()
	{
		// An empty or null title gives "", so callers can join the result without checking. A
		// title Tower gives "[Tower]".
		String geo_name_bracket = "";
		if (!TextUtils.isEmpty(geoInfo.title)) {
			geo_name_bracket = "[" + geoInfo.title + "]";
		}
		return geo_name_bracket;
	}

	protected String getMapURL()
	{
		// Builds the localized "map:" label, a space and a maps query URL, for example
		// q=35.1,139.2 from latitude and longitude. showShareDialog falls back to it when no web
		// page URL exists.
		StringBuilder sb = new StringBuilder();

		sb.append(getString(R.string.map_colon));
		sb.append(" ");
		sb.append("https://maps.google.co.jp/maps?q=");
		sb.append(geoInfo.latitude);
		sb.append(",");
		sb.append(geoInfo.longitude);

		return sb.toString();
	}

	protected String getWebDetailPageURL()
	{
		// Returns null here, so showShareDialog uses getMapURL unless a subclass returns a page
		// URL.
		return null;
	}

	protected void addCommentsToListView(List<Comment> comments)
	{
		// Appends after the comments already shown (used for paging), while setCommentsToListView
		// replaces them. Both do nothing when no adapter is attached.
		CommentAdapter adapter = getCurAdapter();
		if (adapter != null)
		{
			adapter.addAll(comments);
			adapter.notifyDataSetChanged();
		}
	}

	protected void setCommentsToListView(List<Comment> comments, boolean scroll_to_top)
	{
		CommentAdapter adapter = getCurAdapter();
		if (adapter != null)
		{
			adapter.clearComments();
			adapter.addAll(comments);
			adapter.notifyDataSetChanged();
			// Index 1 is the first comment, because the header view sits at list position 0.
			if (scroll_to_top)
			{
				moveListViewPosition(1);
			}
		}
	}

	protected void moveListViewPosition(int index)
	{
		if (listView != null)
		{
			listView.setSelection(index);
		}
	}

	protected ResultHolder analyzeCommentsXML(InputStream inputStream)
		throws NetworkException, InterruptedException, XmlPullParserException
	{
		// Default parser for the comment list response; subclasses may parse another format.
		return CommentParser.parseComments(inputStream);
	}

	protected ResultHolder downloadComments(String coordinate_id, int offsetOfComment)
			throws NetworkException,
			IOException, InterruptedException, XmlPullParserException
	{
		// Interruption is checked before connecting and again before parsing, so cancel(true) on
		// the Future stops the job at either point. The stream and connection are closed in
		// finally, and any close error is ignored.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			Map<String, String> textMap = new HashMap<String, String>();
			textMap.put("cmd", "get_comments");
			textMap.put("coodinate_id", coordinate_id);
			// The offset goes as a decimal string, for example "20" to ask for comments after the
			// first twenty.
			textMap.put("comment_offset", "" + offsetOfComment);
			textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
			connection = new MultipartPoster().post(SERVER_URL, textMap);
			is = connection.getInputStream();
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			return analyzeCommentsXML(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception err) {
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception err) {
				}
			}
		}
	}

    protected boolean isLikeButtonEnabled()
    {
        // Feature switches are read from MainApplication on each call, so the header follows its
        // current values.
        return ((MainApplication)getApplication()).isLikeButtonEnabled();
    }

    private boolean isStampRallyFeatureEnabled()
    {
        return ((MainApplication)getApplication()).isStampRallyFeatureEnabled();
    }

	private void showDisableAdsActivity()
	{
	    // Started plainly, not for a result. Any purchase is picked up through the broadcast
	    // receiver or the onStart subscription check.
	    Intent intent = new Intent(this, DisableAdsActivity.class);
	    startActivity(intent);
	}
    
	private boolean isMaskStampRallyFeatureAsFavorites()
	{
		return ((MainApplication)getApplication()).isStampRallyAsFavorites();
	}
	
	protected boolean hasStamp()
	{
		// False when the database reference was cleared in onDestroy or no object name is set;
		// otherwise it asks GeoDatabase whether this coordinate id has a stamp.
		if (myDatabaseHelper != null && geoInfo != null && geoInfo.name != null)
		{
			return myDatabaseHelper.hasStamp(geoInfo.name);
		} else
		{
			return false;
		}
	}

	protected void refreshStampButtonState(boolean enable_animation)
	{
		// The header may not exist yet; onResume and onSetHeaderValues both call this method.
		if (headerBtnStamp == null)
		{
			return;
		}

        if (!isStampRallyFeatureEnabled())
        {
            headerBtnStamp.setVisibility(View.GONE);
            headerBtnStamp.setEnabled(false);
            return;
        }
		
		// Four states from two flags: favorites mode or stamp mode, each with a remove branch
		// (asks for confirmation) and an add branch. Only the stamp-mode add branch needs a
		// location fix.
		View.OnClickListener listener;

		if (isMaskStampRallyFeatureAsFavorites())
		{
			if (hasStamp())
			{
				headerBtnStamp.setText(R.string.remove_from_favorites);
				headerBtnStamp.setBackgroundResource(R.drawable.btn_dark_pale_green_thin_round);
				headerBtnStamp.setTextColor(getResources().getColor(R.color.text_btn_dark_pale_green_round));
				headerBtnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_favorite_white), null, null, null);
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showRemoveStampConfirmationDialog();
					}
				};
			} 
			else
			{
				headerBtnStamp.setText(R.string.add_to_favorites);
				headerBtnStamp.setBackgroundResource(R.drawable.btn_lite_gray_thin_round_stroke);
				headerBtnStamp.setTextColor(getResources().getColor(R.color.text_btn_lite_gray_round));
				headerBtnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_favorite_gray), null, null, null);
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// In favorites mode getStamp skips the distance check, so the coordinates
						// of this empty Location are never read.
						Location empty_location = new Location(LocationManager.GPS_PROVIDER);
						getStamp(empty_location);
					}
				};
			}
		} 
		else
		{
			if (hasStamp())
			{
				headerBtnStamp.setText(R.string.remove_stamp);
				headerBtnStamp.setBackgroundResource(R.drawable.btn_dark_pale_green_thin_round);
				headerBtnStamp.setTextColor(getResources().getColor(R.color.text_btn_dark_pale_green_round));
				headerBtnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_stamp_white), null, null, null);
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showRemoveStampConfirmationDialog();
					}
				};
			} 
			else
			{
				headerBtnStamp.setText(R.string.get_stamp);
				headerBtnStamp.setBackgroundResource(R.drawable.btn_lite_gray_thin_round_stroke);
				headerBtnStamp.setTextColor(getResources().getColor(R.color.text_btn_lite_gray_round));
				headerBtnStamp.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_stamp_gray), null, null, null);
				listener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startUpdatingLocationForStampRally();
					}
				};
			}
		}

		headerBtnStamp.setOnClickListener(listener);

		if (enable_animation)
		{
			if (stampButtonAnimator == null)
			{
				// Scale goes 1 → 0.85 → 1 over 700 ms after a 200 ms delay, a short press-like
				// pulse on the button.
				stampButtonAnimator = ValueAnimator.ofFloat(1f, 0.85f, 1f);
				stampButtonAnimator.setStartDelay(200);
				stampButtonAnimator.setDuration(700);
				stampButtonAnimator.setInterpolator(new DecelerateInterpolator());
				stampButtonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						float scale = (Float) animation.getAnimatedValue();
						headerBtnStamp.setScaleX(scale);
						headerBtnStamp.setScaleY(scale);
					}
				});
				stampButtonAnimator.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						headerBtnStamp.setScaleX(1f);
						headerBtnStamp.setScaleY(1f);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
						headerBtnStamp.setScaleX(1f);
						headerBtnStamp.setScaleY(1f);
					}
				});
			}

			// end() first jumps any pulse still running to its end state, so a quick second
			// refresh restarts the pulse from scale 1.
			stampButtonAnimator.end();
			stampButtonAnimator.start();
		}
	}

	protected void refreshLikeGeoObjectButtonState(GeoObjectSnapshot geoObject)
	{
	    // The like group and icon are looked up in headerView on each call, so this must run after
	    // onCreateHeaderView.
	    ViewGroup button = (ViewGroup)headerView.findViewById(R.id.view_listHeader_comment_RelativeLayout_likeGeoObject);
	    if (!isLikeButtonEnabled())
	    {
	    	button.setVisibility(View.GONE);
	    	return;
	    }
	    
	    TextView text = (TextView)headerView.findViewById(R.id.view_listHeader_comment_text_likeGeoObjectNumberOfLikes);
	    // likesCount is read as the like count here, and
	    // postIncreaseOrDecreaseLikesOfGeoObject writes the server's count into it. Below 1 the
	    // number is hidden: 0 shows nothing, 3 shows "3".
	    int numOfLikes = geoObject.likesCount;
	    if (numOfLikes < 1)
	    {
	    	text.setVisibility(View.GONE);
	    	text.setText("");
	    }
	    else 
	    {
	    	text.setVisibility(View.VISIBLE);
	    	text.setText("" + numOfLikes);
	    }
	    
	    ImageView icon = (ImageView)headerView.findViewById(R.id.view_listHeader_comment_ImageView_likeGeoObjectIcon);
	    // The icon tint shows whether this device has liked the object, taken from the local
	    // database rather than the server.
	    boolean hasLiked = myDatabaseHelper.hasGeoObjectLike(geoObject.name);
	    if (hasLiked)
	    {
	        icon.setColorFilter(getResources().getColor(R.color.already_liked), PorterDuff.Mode.SRC_IN);
	    } 
	    else 
	    {
	        icon.clearColorFilter();
	    }
	}
	
	protected void onSetHeaderValues(GeoObjectSnapshot geoObject, View headerView)
	{
		// Set name
		TextView title_text = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_name);
		// Called from onCreate and, after an object reload, on the UI thread with a fresh
		// snapshot; each view is overwritten, so repeated calls do not pile up state.
		title_text.setText(geoObject.title);

		// Set pictures.
		List<AnimatedImageItem> attatched_pictures = geoObject.pictures;
		LinearLayout topPictureLayout = (LinearLayout) headerView.findViewById(R.id.view_listHeader_comment_llayout_pictures);
		topPictureLayout.removeAllViews();
		// The object's pictures list holds the attached pictures here. Each entry becomes one
		// thumbnail, appended after removeAllViews.
		if (attatched_pictures != null && attatched_pictures.size() > 0)
		{
			topPictureLayout.setVisibility(View.VISIBLE);
			for (AnimatedImageItem ci : attatched_pictures)
			{
				addTopThumbnailImageView(topPictureLayout, ci);
			}
		}
		else
		{
			topPictureLayout.setVisibility(View.GONE);
		}
		// Before the first layout both widths are 0 and this does nothing; onWindowFocusChanged
		// calls it again once sizes are known.
		adjustPictureScrollViewWidth();

		// Set rating progress bars
		ProgressBar prg1 = (ProgressBar) headerView.findViewById(R.id.view_listHeader_comment_progress_1);
		ProgressBar prg2 = (ProgressBar) headerView.findViewById(R.id.view_listHeader_comment_progress_2);
		ProgressBar prg3 = (ProgressBar) headerView.findViewById(R.id.view_listHeader_comment_progress_3);
		ProgressBar prg4 = (ProgressBar) headerView.findViewById(R.id.view_listHeader_comment_progress_4);
		ProgressBar prg5 = (ProgressBar) headerView.findViewById(R.id.view_listHeader_comment_progress_5);
		
		// At least 5, so a few ratings do not fill a bar. For example, counts {1,2,0,0,0} give max
		// 5 and bar 2 is 40% full; a top count of 12 gives max 12.
		int progress_bar_range = geoObject.getMaxRatingCount();
		if (progress_bar_range < 5) {
			progress_bar_range = 5;
		}
		prg1.setMax(progress_bar_range);
		prg2.setMax(progress_bar_range);
		prg3.setMax(progress_bar_range);
		prg4.setMax(progress_bar_range);
		prg5.setMax(progress_bar_range);

		prg1.setProgress(geoObject.ratingCount1);
		prg2.setProgress(geoObject.ratingCount2);
		prg3.setProgress(geoObject.ratingCount3);
		prg4.setProgress(geoObject.ratingCount4);
		prg5.setProgress(geoObject.ratingCount5);

		TextView txtStart1 = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_start1);
		TextView txtStart2 = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_start2);
		TextView txtStart3 = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_start3);
		TextView txtStart4 = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_start4);
		TextView txtStart5 = (TextView) headerView.findViewById(R.id.view_listHeader_comment_text_start5);
		
		txtStart1.setText(String.valueOf(geoObject.ratingCount1));
		txtStart2.setText(String.valueOf(geoObject.ratingCount2));
		txtStart3.setText(String.valueOf(geoObject.ratingCount3));
		txtStart4.setText(String.valueOf(geoObject.ratingCount4));
		txtStart5.setText(String.valueOf(geoObject.ratingCount5));
		
		// No animation here, because this is a data refresh and not a user action.
		refreshStampButtonState(false);
		
		refreshLikeGeoObjectButtonState(geoObject);
	}

	private void adjustPictureScrollViewWidth()
	{				
		// If the picture strip is wider than its parent, it gets MATCH_PARENT so it scrolls inside
		// the parent; otherwise WRAP_CONTENT keeps it at its own width.
		int scrollWidth = headerHorizontalScrollViewPictures.getWidth();
		int viewWidth = headerPicturesParent.getWidth();
		
		if (scrollWidth <= 0 || viewWidth <= 0)
		{
			return;
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)headerHorizontalScrollViewPictures.getLayoutParams();
		params.width = (scrollWidth > viewWidth) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		headerPicturesParent.updateViewLayout(headerHorizontalScrollViewPictures, params);
	}

	private void addTopThumbnailImageView(final LinearLayout layout, AnimatedImageItem animatedImageItem)
	{
		ImageView img_view = new ImageView(this);
		// The full image URL is set as the view tag, and ImageLoader loads the same URL into this
		// view.
		final String imageURL = THUMBNAIL_URL + "/" + animatedImageItem.imageName;
		img_view.setTag(imageURL);
		img_view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// geoInfo is read at tap time, so after a reload the viewer gets the current
				// picture list.
				if (geoInfo.pictures != null)
				{
					Intent intent = new Intent(GeoInfoActivity.this, NetworkPictureViewActivity.class);
					// The tapped view's index matches its position in geoInfo.pictures, because
					// thumbnails are added in list order.
					intent.putExtra("picture_index", layout.indexOfChild(v));

					intent.putExtra("picture_list", (Serializable) geoInfo.pictures);
					startActivity(intent);
				}
			}
		});
		img_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		// Shows a small progress animation until the loader replaces it with the thumbnail.
		AnimatedImageItem.loadAnimatedDrawable(img_view, this, R.drawable.small_progress);

		ImageLoader loader = new ImageLoader(imageURL, img_view, ImageView.ScaleType.CENTER_INSIDE);
		loader.setDelayMillis(500); // Postpone the loading for 500 ms.

		// The pool exists from onCreate, before onSetHeaderValues first calls this; after
		// onDestroy's shutdownNow a submit would be rejected.
		pictureExecutor.submit(loader);

		// Appended at the end, so child index equals list index, which the click handler relies
		// on.
		layout.addView(img_view, layout.getChildCount(), this.topPicParams);

		layout.requestLayout();
		img_view.requestLayout();
	}

	protected CommentAdapter onCreateCommentListAdapter(List<Comment> comments)
	{
		// Hook for subclasses; onCreate calls it once with an empty list before the first
		// download.
		return new CommentAdapter(this, comments, false, this);
	}

	protected View onCreateHeaderView(LayoutInflater inflater)
	{
		// Must run after currentAdName and isAdsDisableMode are set, since setRectangleAd at its
		// end reads both.
		View headerView = inflater.inflate(R.layout.view_list_header_comment, null);

		headerView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// A long press anywhere on the header opens a dialog for copying the coordinate
				// id.
				CopyTextDialog.newInstance(getString(R.string.coordinate_id), geoInfo.name).show(getSupportFragmentManager(), "");
				return true;
			}
		});

		headerProgress = headerView.findViewById(R.id.view_listHeader_comment_progress_download);
		imgBtnEditGeoObject = (ImageButton) headerView.findViewById(R.id.view_listHeader_comment_imgBtn_editGeoObject);
		imgBtnEditGeoObject.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showEditActivity();
			}
		});
		headerPicturesParent = (FrameLayout) headerView.findViewById(R.id.view_listHeader_comment_frameLayout_picturesParent);
		headerHorizontalScrollViewPictures = headerView.findViewById(R.id.view_listHeader_comment_HscrollView_pictures);
        headerBtnStamp = (Button) headerView.findViewById(R.id.view_listHeader_comment_Button_stamp);
        // Visibility is set once here; refreshStampButtonState hides the button later if the
        // feature is off.
        headerBtnStamp.setVisibility(isStampRallyFeatureEnabled() ? View.VISIBLE : View.GONE);
        
        likeButtonViewGroup = (ViewGroup)headerView.findViewById(R.id.view_listHeader_comment_RelativeLayout_likeGeoObject);
        likeButtonViewGroup.setVisibility(isLikeButtonEnabled() ? View.VISIBLE : View.GONE);
        likeButtonViewGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickLikeGeoObjectButton();
            }
        });
        
        viewOnMapButtonViewGroup = (ViewGroup)headerView.findViewById(R.id.view_listHeader_comment_frameLayout_viewOnMapButton);
        viewOnMapButtonViewGroup.setVisibility(isShowViewOnMapButton ? View.VISIBLE : View.GONE);
        viewOnMapButtonViewGroup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
			{
				onClickViewOnMapButton();
			}
        });
		
		rlayoutRectangleAdParent = (RelativeLayout) headerView.findViewById(R.id.view_listHeader_comment_rLayout_rectangleAd);
		separatorViewOfRectangleAdParent = headerView.findViewById(R.id.view_listHeader_comment_frameLayout_separatorOfRectangleAd);
		// Loads the rectangle ad into the header, or leaves it empty when ads are disabled.
		setRectangleAd(currentAdName);
		
		return headerView;
	}
	
	public void clearBannerAndRectangleAds()
	{
		// ADG views are paused and dropped so onResume does not start them again; the parent
		// layouts are emptied for all networks, and the rectangle separator is hidden.
		if (adGeneFooterBannerView != null)
		{
			adGeneFooterBannerView.pause();
			adGeneFooterBannerView = null;
		}
		if (adGeneRectangleView != null)
		{
			adGeneRectangleView.pause();
			adGeneRectangleView = null;
		}
		
		if (rlayoutFooterAdParent != null)
		{
			rlayoutFooterAdParent.removeAllViews();
		}
		if (rlayoutRectangleAdParent != null)
		{
			rlayoutRectangleAdParent.removeAllViews();
		}
	    if (separatorViewOfRectangleAdParent != null)
		{
	        separatorViewOfRectangleAdParent.setVisibility(View.GONE);
		}
	}
	
	public void onClickViewOnMapButton()
	{
		// CLEAR_TOP with NEW_TASK brings back an existing map screen instead of stacking a new
		// one; the coordinate id travels in the data URI query.
		Intent intent = getGeoMapActivityIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("dummy-scheme://open?coordinateid=" + geoInfo.name));
		startActivity(intent);
	}
	
	protected void onClickLikeGeoObjectButton()
	{
		// Toggles based on the local like record: not liked sends an increase, liked sends a
		// decrease.
		boolean hasLiked = myDatabaseHelper.hasGeoObjectLike(geoInfo.name);
		startIncreaseOrDecreaseLikesOfGeoObjectPosting(geoInfo.name, !hasLiked);
	}

	public void loadAndShowInterstitialAd(String adNetwork)
	{
		// With ads disabled nothing is loaded and the skip counter in preferences stays unchanged.
		if (isAdsDisableMode)
		{
			return;
		}
		
		SharedPreferences pref = getSharedPreferences("map", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();

		int skipNumber = pref.getInt("interstitial_ad_skip_number", 0);
		long lastShownTime = pref.getLong("interstitial_ad_last_shown_time", 0);

		// A last-shown time not from today (including 0 when never shown) forces skipNumber to
		// MAX_VALUE, so the first open each day can show an ad.
		if (!DateUtils.isToday(lastShownTime))
		{
			skipNumber = Integer.MAX_VALUE;
		}

		// Example with interval 4, shown earlier today: stored 0, 1, 2 and 3 each skip and add
		// one. At 4 the ad is requested, and the counter resets to 0 only when it is actually
		// shown.
		if (skipNumber < currentInterstitialInterval)
		{
			// Rate limiting for showing interstitial ads.
			editor.putInt("interstitial_ad_skip_number", skipNumber + 1).commit();
			return;
		}

		if ("adgeneration".equalsIgnoreCase(adNetwork))
		{
			String locationId = getString(R.string.adgeneration_interstitial_id);
			// The ad is preloaded, and onReceiveAd shows it as soon as it arrives; closing it may
			// trigger the ad-free recommendation.
			adGeneInterstitial = new ADGInterstitial(this);
			adGeneInterstitial.setLocationId(locationId);
			adGeneInterstitial.setAdListener(new ADGInterstitialListener()
			{
				@Override
				public void onCloseInterstitial()
				{
					onTimeToConsiderRecommendingDisableAdsOption();
				}

				@Override
				public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode)
				{
					super.onFailedToReceiveAd(errorCode);
					// No retry when there is no connection, the preload limit was hit, or no ad is
					// available; any other error preloads again.
					switch (errorCode)
					{
						case NEED_CONNECTION:
							// No internet connection.
						case EXCEED_LIMIT:
							// Too much preload call.
						case NO_AD:
							// No ad can be displayed now.
							break;
						default:
							if (adGeneInterstitial != null)
							{
								adGeneInterstitial.preload();
							}
							break;
					}
				}

				@Override
				public void onReceiveAd()
				{
					adGeneInterstitial.show();
					// The time and counter are written only once the ad is shown, so a failed load
					// leaves the counter to permit another try on the next open.
					editor.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis()).commit();
					editor.putInt("interstitial_ad_skip_number", 0).commit();
				}
			});
			adGeneInterstitial.preload();
		} 
		else if ("nend".equalsIgnoreCase(adNetwork))
		{
			String unit_id = getString(R.string.admob_interstitial_unit_id);
			adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
			adMobInterstitial.setAdUnitId(unit_id);
			adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener()
			{
				public void onAdClosed()
				{
					super.onAdClosed();
					onTimeToConsiderRecommendingDisableAdsOption();
				}

				public void onAdLoaded()
				{
					super.onAdLoaded();
					adMobInterstitial.show();
					editor.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis()).commit();
					editor.putInt("interstitial_ad_skip_number", 0).commit();
				}
			});

			com.google.android.gms.ads.AdRequest adMobRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
			adMobInterstitial.loadAd(adMobRequest);
		} 
		else if ("i-mobile".equalsIgnoreCase(adNetwork))
		{
			String spot_id = getString(R.string.i_mobile_interstitial_spot_id);
			// This branch asks the SDK to show the ad directly and records the time and counter
			// right away, not after a load callback.
			ImobileSdkAd.setImobileSdkAdListener(spot_id, new ImobileSdkAdListener()
			{
				@Override
				public void onAdCloseCompleted()
				{
					onTimeToConsiderRecommendingDisableAdsOption();
				}
			});
			ImobileSdkAd.showAd(this, spot_id);
			editor.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis()).commit();
			editor.putInt("interstitial_ad_skip_number", 0).commit();
		} 
		else if ("admob".equalsIgnoreCase(adNetwork))
		{
			String unit_id = getString(R.string.admob_interstitial_unit_id);
			adMobInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
			adMobInterstitial.setAdUnitId(unit_id);
			adMobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener()
			{
				public void onAdClosed()
				{
					super.onAdClosed();
					onTimeToConsiderRecommendingDisableAdsOption();
				}

				public void onAdLoaded()
				{
					super.onAdLoaded();
					adMobInterstitial.show();
					editor.putLong("interstitial_ad_last_shown_time", System.currentTimeMillis()).commit();
					editor.putInt("interstitial_ad_skip_number", 0).commit();
				}
			});

			com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
			builder.addTestDevice("35998E7624A220BDBBC9096D57056D12");
			builder.addTestDevice("2D678F4549C328BF1A1C8DAFD99B8D20");
			builder.addTestDevice("20C56460E4A470C6A0964966875BF36E");
			com.google.android.gms.ads.AdRequest adMobRequest = builder.build();

			adMobInterstitial.loadAd(adMobRequest);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes only the ADG views kept in fields; the IronSource lifecycle call follows.
		if (adGeneFooterBannerView != null)
		{
			adGeneFooterBannerView.start();
		}
		if (adGeneRectangleView != null)
		{
			adGeneRectangleView.start();
		}
		// Re-reads the stamp database, so the button matches stored state after returning from
		// another screen.
		refreshStampButtonState(false);
		com.ironsource.mediationsdk.IronSource.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (adGeneFooterBannerView != null)
		{
			adGeneFooterBannerView.pause();
		}
		if (adGeneRectangleView != null)
		{
			adGeneRectangleView.pause();
		}
		com.ironsource.mediationsdk.IronSource.onPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The receiver is unregistered and location updates stopped first. shutdownNow then
		// interrupts running requests, whose interrupt checks end them.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(disableAdsOptionStateReceiver);
		stopUpdatingLocationForStampRally();
		httpExecutor.shutdownNow();
		pictureExecutor.shutdownNow();
		disposeCurAdapter();
		// Cleared so hasStamp and removeStamp return early if called later.
		myDatabaseHelper = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info_activity);

		// Executors and URLs are set up before the header is built, because building the header
		// already submits thumbnail loads and builds URLs from THUMBNAIL_URL.
		myDatabaseHelper = GeoDatabase.getInstance(getApplicationContext());
		httpExecutor = Executors.newSingleThreadExecutor();
		pictureExecutor = Executors.newFixedThreadPool(5);
		SERVER_URL = ServerUrls.getPhpBaseUrl(this);
		THUMBNAIL_URL = ServerUrls.getThumbnailBaseUrl(this);
		uiToast = new ToastPresenter(this);
		// Loaded from the saved purchase before any ad is placed; the broadcast receiver may turn
		// it on later.
		isAdsDisableMode = BillingManager.loadSavedPurchase(this).isDisableAdsOptionEnabled();
		
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// Thumbnails are 53 dp square with a 4 dp left margin; at density 2.0 that is 106 px with
		// an 8 px margin.
		int width_view = Math.round(53 * metrics.density);
		this.topPicParams = new LinearLayout.LayoutParams(width_view, width_view);
		this.topPicParams.leftMargin = Math.round(4 * metrics.density);

		// Looked up before hideWriteCommentFragment, which would fail with a null fragment.
		writeFragment = (WriteCommentFragment) getSupportFragmentManager().findFragmentById(R.id.activity_info_fragment_writeComment);

		if (savedInstanceState == null)
		{
			isGeoInfoEdited = false;
			hideWriteCommentFragment();
			
			Intent intent = getIntent();
			if (intent != null)
			{
				geoInfo = (GeoObjectSnapshot) intent.getSerializableExtra("geo_info");
				currentAdName = intent.getStringExtra(STATE_KEY_AD_NAME);
				currentInterstitialTrigger = intent.getIntExtra(STATE_KEY_INTERSTITIAL_TRIGGER, 0);
				// With no extra the interval defaults to 4 skipped opens and the trigger to 0,
				// which shows an interstitial in onCreate.
				currentInterstitialInterval = intent.getIntExtra(STATE_KEY_INTERSTITIAL_INTERVAL, 4);
				isShowViewOnMapButton = intent.getBooleanExtra(STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON, true);
			}
		} 
		else
		{
			geoInfo = (GeoObjectSnapshot) savedInstanceState.getSerializable(STATE_KEY_GEO_INFO);
			isReturnFromDisableAdsActivity = savedInstanceState.getBoolean(STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY);
			isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
			// The result Intent does not survive recreation on its own, so a recorded edit is set
			// again with the restored snapshot.
			if (isGeoInfoEdited)
			{
				setGeoInfoEditedActivityResult(geoInfo, isGeoInfoEdited);
			}

			boolean is_shown_write_comment_fragment = savedInstanceState.getBoolean(STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT, false);
			// A fresh start always hides the write fragment. After recreation it is hidden again
			// only if it was hidden when state was saved.
			if (!is_shown_write_comment_fragment)
			{
				// Initially hidden
				hideWriteCommentFragment();
			}
			currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
			currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
			currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
			isShowViewOnMapButton = savedInstanceState.getBoolean(STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON, true);
			temp_camera_uri = (Uri) savedInstanceState.getParcelable(STATE_KEY_TEMP_CAMERA_URI);
		}

		LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		headerView = onCreateHeaderView(lInflater);
		// The header is filled once from the snapshot here; a reload calls this again from the
		// worker's UI runnable.
		onSetHeaderValues(geoInfo, headerView);

		footerView = lInflater.inflate(R.layout.view_list_footer_comment, null);
		footerProgress = footerView.findViewById(R.id.view_listFooter_comment_progress);
		footerBtnContinue = (Button) footerView.findViewById(R.id.view_listFooter_comment_btn_continue);
		// The Continue button loads the next page of comments (just_continue true, no cache). A
		// rejected submit after shutdown shows an error toast.
		footerBtnContinue.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					startCommentDownloading(geoInfo.name, true, false);
				} 
				catch (RejectedExecutionException e)
				{
					uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
				}
			}
		});
		footerTextNoComment = (TextView) footerView.findViewById(R.id.view_listFooter_text_noCommentPosted);

		listView = (ListView) findViewById(R.id.activity_info_listView_comments);
		// false makes the header and footer unselectable, so taps reach only their own buttons.
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		CommentAdapter adapter = onCreateCommentListAdapter(new ArrayList<Comment>());
		// The header and footer are already added, so the adapter gets wrapped; getCurAdapter
		// depends on this order.
		listView.setAdapter(adapter);

		imgBtnWriteFragmentSwitcher = (ImageButton) findViewById(R.id.activity_info_imgBtn_writeCommentSwitcher);
		imgBtnWriteFragmentSwitcher.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (writeFragment != null)
				{
					if (writeFragment.isHidden())
					{
						showWriteCommentFragment();
					} 
					else
					{
						hideWriteCommentFragment();
					}
				}
			}
		});

		// Returning false on down and on small moves lets the click listener still toggle the
		// fragment; only a swipe past the threshold is consumed.
		imgBtnWriteFragmentSwitcher.setOnTouchListener(new View.OnTouchListener()
		{
			// 20 dp, for example 60 px at density 3. Dragging down more than that hides the write
			// fragment and dragging up shows it, once per touch.
			final float swipeThreshold = 20 * GeoInfoActivity.this.getResources().getDisplayMetrics().density;
			float downY;
			boolean isTracking;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						isTracking = true;
						this.downY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						if (!isTracking)
						{
							break;
						}
						float currentY = event.getRawY();
						if (currentY - downY > swipeThreshold)
						{
							isTracking = false;
							hideWriteCommentFragment();
							return true;
						} 
						else if (currentY - downY < -swipeThreshold)
						{
							isTracking = false;
							showWriteCommentFragment();
							return true;
						}
						break;
				}
				return false;
			}
		});

		// Trigger 0 means an interstitial is requested on every open, subject to the daily skip
		// counter.
		if (currentInterstitialTrigger == 0)
		{
			loadAndShowInterstitialAd(currentAdName);
		}

		rlayoutFooterAdParent = (RelativeLayout) findViewById(R.id.activity_info_rlayout_footerAdGroup);
		setFooterBannerAd(currentAdName);

		disableAdsOptionStateManager = new BillingManager(this);
		// Registered after the billing manager exists; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(disableAdsOptionStateReceiver,
		    new IntentFilter("disable_ads_option_state_announce"));
		
		try
		{
			// First page of comments, starting from no offset and without cache.
			startCommentDownloading(geoInfo.name, false, false);
		} 
		catch (Exception e)
		{
			uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs once after coming back from DisableAdsActivity; the flag is cleared before the
		// check so later starts skip it.
		if (isReturnFromDisableAdsActivity)
		{
		    isReturnFromDisableAdsActivity = false;
		    if (disableAdsOptionStateManager != null)
	        {
		        disableAdsOptionStateManager.checkSubscription();
	        }
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus arrives after layout, when the picture strip widths are finally known.
		if (hasFocus)
		{
			adjustPictureScrollViewWidth();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The fragment's hidden state is saved as its opposite, shown, to match what onCreate
		// reads back.
		outState.putBoolean(STATE_KEY_IS_SHOWN_WRITE_COMMENT_FRAGMENT, !writeFragment.isHidden());
		outState.putSerializable(STATE_KEY_GEO_INFO, geoInfo);
		outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
		outState.putBoolean(STATE_KEY_IS_RETURN_FROM_DISABLE_ADS_ACTIVITY, isReturnFromDisableAdsActivity);
		outState.putString(STATE_KEY_AD_NAME, currentAdName);
		outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
		outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
		outState.putBoolean(STATE_KEY_IS_SHOW_VIEW_ON_MAP_BUTTON, isShowViewOnMapButton);
		outState.putParcelable(STATE_KEY_TEMP_CAMERA_URI, temp_camera_uri);
	}

	@Override
	public void onUriToSaveCameraImageGenerated(Uri photoUri)
	{
		// Stored before the camera starts, so onActivityResult knows where the photo went.
		temp_camera_uri = photoUri;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		if (ImagePickerDialogFragment.isGalleryRequest(requestCode))
		{
			if (resultCode == Activity.RESULT_OK)
			{
				try
				{
					ImageAttachment attachment;
					// A result with a data URI came from the gallery; otherwise the photo is in
					// temp_camera_uri, the file prepared for the camera.
					if (resultData != null && resultData.getData() != null)
					{
						// From the gallery
						Uri uri = resultData.getData();
						attachment = new ImageAttachment(getApplicationContext(),uri);
					}
					else
					{
						// From the camera
						attachment = new ImageAttachment(getApplicationContext(), temp_camera_uri);
						// Below API 29 the photo is a plain file that is media-scanned so other
						// apps see it; scan errors are ignored and the attachment is still added.
						if (Build.VERSION.SDK_INT < 29) // Media scanning only below API 29
						{
							try
							{
								File pathFile = new File(temp_camera_uri.getPath());
								if (pathFile.exists())
								{
									ImagePickerDialogFragment.scanMediaFile(this,
											pathFile.getAbsolutePath(), "image/jpeg"); 
								}
							} 
							catch (Exception e)
							{
								// Do nothing.
							}
						}
					}

					writeFragment.addLocalPicture(attachment);
				} 
				catch (IOException err)
				{
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}
			else if (Build.VERSION.SDK_INT >= 29)
			{
				// On cancel at API 29 and above the content URI made for the camera is deleted, so
				// no empty entry is left behind.
				ImagePickerDialogFragment.deleteContentUri(getApplicationContext(), temp_camera_uri);
			}
			// Cleared for every picker result, success or not, so a later result cannot reuse a
			// stale URI.
			temp_camera_uri = null;
		}
		else if (GeoMapActivity.REQUEST_CODE_EDIT_GEO_OBJECT == requestCode && resultData != null && resultData.getBooleanExtra("is_geo_edited", false))
		{
			try
			{
				startOneGeoObjectDownloading(geoInfo.name);
			} 
			catch (RejectedExecutionException e)
			{
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	@Override
	public void onClickCommentGeoObjectInfo(Comment comment) 
	{
	}

    @Override
    public void onClickLikeCommentButton(Comment comment)
    {
        // Toggles from the local record, like the object like button.
        boolean hasLiked = myDatabaseHelper.hasCommentLike(comment.id);
        startIncreaseOrDecreaseLikesOfCommentPosting(comment.id, !hasLiked);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_info, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_info_reload)
		{
			try
			{
				// Reload refreshes comments and then the object; both go onto the single worker
				// thread in that order.
				startCommentDownloading(geoInfo.name, false, false);
				startOneGeoObjectDownloading(geoInfo.name);
			} 
			catch (RejectedExecutionException e)
			{
			}
		} 
		else if (id == R.id.menu_info_share)
		{
			showShareDialog();
		} 
		else if (id == R.id.menu_info_start_navigation)
		{
			showGoogleMapNavi(geoInfo.latitude, geoInfo.longitude);
		} 
		else if (id == R.id.menu_info_edit_info)
		{
			showEditActivity();
		} 
		else if (id == R.id.menu_info_edit_lat_lng)
		{
			showEditLatLngActivity();
		} 
		else if (id == R.id.menu_info_request_remove)
		{
			// The removal request is sent only after the user confirms in this dialog, whose tag
			// selects the branch in onYesNoDialogYes.
			YesNoDialogFragment aDialog = new YesNoDialogFragment(getString(R.string.request_remove), getString(R.string.desc_request_remove),
					GeoInfoActivity.this);
			aDialog.show(getSupportFragmentManager(), YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onProgressCancel(String tag)
	{
		if (PROGRESS_TAG_COMMENT_POST.equals(tag))
		{
			cancelCommentPosting();
		} 
		else if (PROGRESS_TAG_GET_LOCATION.equals(tag))
		{
			stopUpdatingLocationForStampRally();
		}
	}

	@Override
	public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag)
	{
		// The yes branch is chosen by tag. A removal request that fails to submit shows an error
		// toast; the ad-free branch sets the return flag before opening the screen.
		if (YES_NO_TAG_REQUEST_REMOVING_GEO_OBJECT.equals(tag))
		{
			try
			{
				startRemoveRequestPosting(geoInfo.name);
			} catch (RejectedExecutionException err)
			{
				uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
			}
		} else if (YES_NO_TAG_REMOVE_STAMP.equals(tag))
		{
			removeStamp();
		}
		else if (TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION.equals(tag))
		{
			isReturnFromDisableAdsActivity = true;
			showDisableAdsActivity();
		}
	}

	@Override
	public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag)
	{
	}

	protected void showSimpleDialogFragment(final String title, final String message, final String buttonText)
	{
		// Posted to the UI thread so worker and location callbacks can call it;
		// commitAllowingStateLoss lets it run even after state was saved.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertMessageDialog aDialog = AlertMessageDialog.newInstanceWithButton(title, message, buttonText);
				getSupportFragmentManager().beginTransaction().add(aDialog, "").commitAllowingStateLoss();
			}
		});
	}

	protected void showEditLatLngActivity()
	{
		Intent intent = getEditLatLngActivityIntent();
		// Passes the snapshot and ad settings, so the next screen shows the same ads, and asks for
		// a result with the edit request code.
		intent.putExtra("geo_info", geoInfo);
		intent.putExtra(STATE_KEY_AD_NAME, currentAdName);
		intent.putExtra(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
		intent.putExtra(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
		startActivityForResult(intent, GeoMapActivity.REQUEST_CODE_EDIT_GEO_OBJECT);
	}

	protected Intent getEditLatLngActivityIntent()
	{
		return new Intent(this, EditLatLngActivity.class);
	}

	protected void showEditActivity()
	{
		Intent intent = getEditActivtiyIntent();
		// Uses the same request code as the coordinate editor, so onActivityResult reloads the
		// object after either one.
		intent.putExtra("geo_info", geoInfo);
		intent.putExtra("is_edit_geo_object", true);
		startActivityForResult(intent, GeoMapActivity.REQUEST_CODE_EDIT_GEO_OBJECT);
	}

	protected void showGoogleMapNavi(double to_latitude, double to_longitude)
	{
		Intent intent = null;
		try
		{
			String daddr_txt = to_latitude + "," + to_longitude;
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Targets the maps app's activity by class name. If it is missing, startActivity
			// throws and the catch shows the no-navigation toast; the start toast shows only on
			// success.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			intent.setData(Uri.parse("http://maps.google.com/maps?myl=saddr&daddr=" + daddr_txt + "&dirflg=d"));
			startActivity(intent);
			uiToast.showResourceMessage(R.string.starting_google_nave, Toast.LENGTH_SHORT);
		} 
		catch (Exception e)
		{
			uiToast.showResourceMessage(R.string.no_google_navi_error, Toast.LENGTH_SHORT);
		}
	}

	protected void showShareDialog()
	{
	    // Below Android Q, one share Intent is built for each app that can send text. From Q on, a
	    // single generic chooser is used instead.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
	    {
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, 0);
    		if (!resInfoList.isEmpty())
    		{
    			String share_info_text = createShareText();
    			String share_info_url = getWebDetailPageURL();
    			if (share_info_url == null)
    			{
    				share_info_url = getMapURL();
    			}
    
    			List<Intent> targetedShareIntents = new ArrayList<Intent>();
    			for (ResolveInfo resolveInfo : resInfoList)
    			{
    				// Clone from the template.
    				Intent targetedShareIntent = (Intent) intent.clone();
    
    				// The single package matched here gets the page or map URL instead of the full
    				// share text.
    				if (resolveInfo.activityInfo.packageName.toLowerCase().equals("com.facebook.katana"))
    				{
    					// Facebook gets only the URL.
    					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_info_url);
    				}
    				else
    				{
    					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, share_info_text);
    				}
    
    				targetedShareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    				targetedShareIntents.add(targetedShareIntent);
    			}
    
    			// The first targeted Intent becomes the chooser's main entry and the rest are
    			// extra initial entries; for example, 3 apps give 1 main entry plus 2 extras.
    			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.share_geo_info));
    		
    			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
    
    			startActivity(chooserIntent);
    			return;
    		}
	    }
	    else 
	    {
	    	Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, createShareText());
			intent.setType("text/plain");
			
			try {
				startActivity(Intent.createChooser(intent, getString(R.string.share_geo_info)));
				return;
			} 
			catch (Exception e) 
			{ 
			}
	    }
		// Reached when no app accepts text/plain below Q, or when the chooser fails to start from
		// Q on.
		uiToast.showResourceMessage(R.string.no_apps_to_share, Toast.LENGTH_SHORT);
	}

	protected void showRemoveStampConfirmationDialog()
	{
		String message;
		// Only the wording depends on the mode; both confirmations lead to removeStamp through the
		// same tag.
		if (isMaskStampRallyFeatureAsFavorites())
		{
			message = getString(R.string.confirmation_of_removing_favorite_spot);
		} 
		else
		{
			message = getString(R.string.confirmation_of_removing_stamp);
		}
		YesNoDialogFragment yesNoDialog = new YesNoDialogFragment(null, message, this);
		getSupportFragmentManager().beginTransaction().add(yesNoDialog, YES_NO_TAG_REMOVE_STAMP).commitAllowingStateLoss();
	}

	protected void removeStamp()
	{
		if (!isStampRallyFeatureEnabled())
        {
            return;
        }

        if (myDatabaseHelper == null || geoInfo == null)
		{
			return;
		}

		// Deletes every stamp stored for this coordinate id, then animates the button back to its
		// add state and reports the change to the caller.
		myDatabaseHelper.deleteStampsByCoordinate(geoInfo.name);
		refreshStampButtonState(true);
		setGeoInfoEditedActivityResult(geoInfo, true);
	}

	protected void getStamp(Location currentLocation)
	{	
		if (!isStampRallyFeatureEnabled())
        {
            return;
        }

        // Copied to locals so the checks and the insert below use the same references even if the
        // fields change.
        final GeoDatabase myDatabaseHelper = this.myDatabaseHelper;
		final GeoObjectSnapshot geoObject = this.geoInfo;
		if (myDatabaseHelper == null || geoObject == null)
		{
			return;
		}

		// Stamp mode requires being within 200 m of the object. For example, a fix 350 m away
		// shows the approach dialog and stores nothing; favorites mode skips this check.
		if (!isMaskStampRallyFeatureAsFavorites())
		{
			// Check whether we are within 200 m of the geo point.
			Location locationGeo = new Location(LocationManager.GPS_PROVIDER);
			locationGeo.setLatitude(geoObject.latitude);
			locationGeo.setLongitude(geoObject.longitude);
			float relativeDistanceMeter = currentLocation.distanceTo(locationGeo);
	
	
			if (relativeDistanceMeter > 200)
			{
				// Not close enough to the geo point.
				showSimpleDialogFragment(null, getString(R.string.cannot_get_stamp_please_approach_within_x_meters, 200), getString(R.string.close));
				return;
			}
		}

		// Adding a stamp that already exists is skipped, but the button is still refreshed with
		// animation.
		if (!hasStamp())
		{
			try
			{
				myDatabaseHelper.insertStamp(geoObject.name, geoObject.title, geoObject.getLatestPictureName());
				setGeoInfoEditedActivityResult(geoObject,true);
			} 
			catch (Exception err)
			{
				showSimpleDialogFragment(null, getString(R.string.unknown_error_occurred_please_check_update), null);
			}
		}
		refreshStampButtonState(true);
	}
	
	protected void startIncreaseOrDecreaseLikesOfGeoObjectPosting(final String coordinateId, final boolean isIncreasing)
	{
	    // While a like post for the object is running, further taps are ignored instead of queued.
	    if (postIncreaseDecreaseLikesOfGeoObjectFuture != null && !postIncreaseDecreaseLikesOfGeoObjectFuture.isDone() && !postIncreaseDecreaseLikesOfGeoObjectFuture.isCancelled())
	    {
	        return;
	    }
	    
	    postIncreaseDecreaseLikesOfGeoObjectFuture = httpExecutor.submit(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	        	// The progress spinner is shown from the worker through runOnUiThread, and finally
	        	// always hides it again, even on error.
	        	setLikeGeoObjectButtonProgressStateInUiThread(true); 
            	
	            try
	            {
	                postIncreaseOrDecreaseLikesOfGeoObject(coordinateId, isIncreasing);
	            }
	            catch (InterruptedException err)
	            {
	                uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
	            }
	            catch (MaintenanceException err)
	            {
	            	uiToast.showMessage(err.message, Toast.LENGTH_LONG);
	            }
	            catch (MultipartException err)
	            {
	                uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
	            }
	            catch (Exception err)
	            {
	                uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
	            }
	            finally
	            {
	            	setLikeGeoObjectButtonProgressStateInUiThread(false);
	            }
	        }
	    });
	}
	
	protected void postIncreaseOrDecreaseLikesOfGeoObject(String coordinateId, boolean isIncreasing)
			throws MaintenanceException,
			IOException, InterruptedException, XmlPullParserException
	{
	    InputStream is = null;
        HttpURLConnection connection = null;
        try {
            Map<String, String> textMap = new HashMap<String, String>();
        
            if (isIncreasing)
            {
                textMap.put("cmd", "increase_likes_of_geo_object");
            }
            else 
            {
                textMap.put("cmd", "decrease_likes_of_geo_object");
            }
            
            textMap.put("coodinate_id", coordinateId);
            textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
            
            connection = new MultipartPoster().post(SERVER_URL, textMap);
            is = connection.getInputStream();
            
            GeoObjectLikeResult result = GeoObjectLikeParser.parseGeoObjectLikeResponse(is);
            
            // A reply counts as success only with no error code, a returned id equal to the one
            // sent, and a count. A system_maintenance code shows its message and anything else
            // becomes a generic error.
            if (result.errorCode!=null || result.coordinateId == null || result.likesCount == null || !result.coordinateId.equals(coordinateId)) 
            {
            	if ("system_maintenance".equals(result.errorCode))
            	{
            		throw new MaintenanceException(getString(R.string.system_maintenance_now));
            	}
            	else 
            	{
            		throw new IOException();
            	}
            	
            } 
            else 
            {
                // Update the database and UI.
                if (isIncreasing)
                {
                    // The local like record is changed only after the server agrees, so it follows
                    // the server's count.
                    myDatabaseHelper.insertGeoObjectLike(coordinateId);
                }
                else 
                {
                    myDatabaseHelper.deleteGeoObjectLikes(coordinateId);
                }
                
            	runOnUiThread(new Runnable() 
            	{
            		@Override
            		public void run()
            		{
		            	// The count is applied only if the screen still shows the same object,
		            	// since geoInfo may have been replaced while the request ran.
		            	if (result.coordinateId.equals(geoInfo.name)) 
		                {
		            		geoInfo.likesCount = result.likesCount;
		            		refreshLikeGeoObjectButtonState(geoInfo);
		                }
            		}
            	});
            
                // Reports the change to the caller, so it sees the new like count in the returned
                // snapshot.
                GeoInfoActivity.this.setGeoInfoEditedActivityResult(geoInfo, true);
            }
        } 
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } 
                catch (Exception err)
                {
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                } catch (Exception err)
                {
                }
            }
        }
	}
	
	protected void setLikeGeoObjectButtonProgressStateInUiThread(final boolean isInProgress) 
	{
    	runOnUiThread(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			// Swaps icon and spinner with INVISIBLE, not GONE, so the button keeps its size.
    			ProgressBar progressBar = (ProgressBar)headerView.findViewById(R.id.view_listHeader_comment_progress_likeGeoObject);
    			ImageView buttonIcon = (ImageView)headerView.findViewById(R.id.view_listHeader_comment_ImageView_likeGeoObjectIcon);
    			
    			if (isInProgress)
    			{
    				buttonIcon.setVisibility(View.INVISIBLE);
    				progressBar.setVisibility(View.VISIBLE);
    			} 
    			else 
    			{
    				progressBar.setVisibility(View.INVISIBLE);
    				buttonIcon.setVisibility(View.VISIBLE);
    			}
    		}
    	});
	}

	protected void startCommentDownloading(String coordinate_id, boolean just_continue, boolean can_use_caches)
	{
		// Starts a new download only when none is pending, so repeated Continue taps or reloads
		// during a download are dropped instead of queued.
		if (getCommentFuture == null || getCommentFuture.isCancelled() || getCommentFuture.isDone())
		{
			getCommentFuture = httpExecutor.submit(new CommentDownloadRunnable(this, just_continue, coordinate_id, can_use_caches));
		}
	}

	protected void cancelCommentPosting()
	{
		// cancel(true) interrupts the worker; postComment checks the interrupt flag only before
		// connecting.
		if (postCommentFuture != null)
		{
			postCommentFuture.cancel(true);
		}
	}
	
	protected void showProgressDialogForGettingLocation()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// One dialog fragment is created and then reused for each location request.
				if (gettingLocationProgressDialog == null)
				{
					gettingLocationProgressDialog = ProgressDialogFragment.newInstanceWithCancelButton(GeoInfoActivity.this,
						getString(R.string.now_getting_your_location), getString(R.string.cancel));
				}
				getSupportFragmentManager().beginTransaction().add(gettingLocationProgressDialog, PROGRESS_TAG_GET_LOCATION).commitAllowingStateLoss();
			}
		});
	}
	
	protected void hideProgressDialogForGettingLocation()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (gettingLocationProgressDialog != null)
				{
					getSupportFragmentManager().beginTransaction().remove(gettingLocationProgressDialog).commitAllowingStateLoss();
				}
			}
		});
	}
	
	/**
	 * Written by the start and stop methods and read by the delayed check on the main thread.
	 */
	private volatile boolean updatingLocationNow = false;
	
	protected synchronized boolean isUpdatingLocationNow()
	{
		return updatingLocationNow;
	}
	
	@SuppressLint("MissingPermission")
	protected synchronized void startUpdatingLocationForStampRally()
	{
        // The client is created on first use and kept, so stopUpdatingLocationForStampRally can
        // remove updates from the same client.
        if (fusedLocationProviderClient == null)
		{
	        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		}

		// Without location permission a dialog explains it and the stop method hides any progress
		// dialog.
		if (!Permissions.hasLocationPermissions(this))
		{
			showSimpleDialogFragment(null, getString(R.string.permissions_to_get_location_are_insufficient), getString(R.string.close));
			stopUpdatingLocationForStampRally();
			return;
		}

		// Updates every 500 ms with high accuracy and no minimum distance, so a usable fix arrives
		// as soon as possible; callbacks run on the main looper.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(500);
		locationRequest.setFastestInterval(500);
		locationRequest.setSmallestDisplacement(0);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		updatingLocationNow = true;
		showProgressDialogForGettingLocation();

		fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
	}

	protected synchronized void stopUpdatingLocationForStampRally()
	{
		// Removes the pending delayed check as well, so the message change cannot fire after the
		// request ends.
		handler.removeCallbacks(checkGettingLocationRunnable);
		if (this.fusedLocationProviderClient != null)
		{
			this.fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			updatingLocationNow = false;
		}
		hideProgressDialogForGettingLocation();
	}
	
	private LocationCallback locationCallback = new LocationCallback()
	{
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability)
		{
			super.onLocationAvailability(locationAvailability);
			// Each time location is reported available, a check is scheduled 5 s later to add the
			// inaccurate-location hint to the progress dialog if no fix has been accepted yet.
			if (locationAvailability.isLocationAvailable())
			{
				handler.postDelayed(checkGettingLocationRunnable, 5000);
			} 
			else
			{
				stopUpdatingLocationForStampRally();
				showSimpleDialogFragment(null, getString(R.string.location_feature_is_unavailable), getString(R.string.close));
			}
		}

		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			super.onLocationResult(locationResult);
			Location location = locationResult.getLastLocation();
			if (location == null) {
				return;
			}

			// From API 18 each fix carries a mock flag; on older systems the global mock-location
			// setting is checked instead.
			if (Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT)
			{
				if (location.isFromMockProvider()) // Android4.3以上で利用可能
				{
					stopUpdatingLocationForStampRally();
					showSimpleDialogFragment(null, getString(R.string.suspected_to_use_fake_location), getString(R.string.close));
					return;
				}
			} 
			else
			{
				if (Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0)
				{
					stopUpdatingLocationForStampRally();
					showSimpleDialogFragment(null, getString(R.string.suspected_to_use_fake_location), getString(R.string.close));
					return;
				}
			}

			// A fix is accepted only if it is under 20 minutes old (1,200,000 ms) and accurate to
			// 70 m or better. Updates then stop before getStamp runs, so one fix gives at most one
			// stamp.
			boolean isCatchable = (System.currentTimeMillis() - location.getTime() < 20 * 60 * 1000);
			boolean isPrecise = (location.getAccuracy() <= 70);
			if (isCatchable && isPrecise)
			{
				stopUpdatingLocationForStampRally();
				getStamp(location);
			}
		}
	};
	
	protected Runnable checkGettingLocationRunnable = new Runnable() 
	{	
		@Override
		public void run() 
		{
			// Changes the message only while updates are still running and the dialog is attached.
			if (isUpdatingLocationNow() && gettingLocationProgressDialog != null && gettingLocationProgressDialog.isAdded()) 
			{
				Dialog dialog = gettingLocationProgressDialog.getDialog();
				
				if (dialog != null && dialog instanceof ProgressDialog) 
				{
					String message = getString(R.string.now_getting_your_location) + "\n" + getString(R.string.inaccurate_location);
					((ProgressDialog)dialog).setMessage(message);
				}
			}
		}
	};

	protected void hideWriteCommentFragment()
	{
		// Both methods run with commitAllowingStateLoss, so they also work from onCreate and after
		// state was saved; both need writeFragment to be set.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
		transaction.hide(writeFragment);
		transaction.commitAllowingStateLoss();
	}

	protected void showWriteCommentFragment()
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
		transaction.show(writeFragment);
		transaction.commitAllowingStateLoss();
	}

	protected void startCommentPosting(final Comment comment, final List<ImageAttachment> imagePathList)
	{
		// The progress dialog is shown with a tag whose cancel button leads to
		// cancelCommentPosting.
		final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(this, getString(R.string.loading));
		progress.show(getSupportFragmentManager(), PROGRESS_TAG_COMMENT_POST);

		if (postCommentFuture != null)
		{
			postCommentFuture.cancel(true);
		}
		postCommentFuture = httpExecutor.submit(new Runnable()
		{
			@SuppressWarnings("unused")
			@Override
			public void run()
			{
				try
				{
					// Uses geoInfo.name when the job runs, not when it was submitted.
					postComment(geoInfo.name, comment, imagePathList);

					// On success the form is cleared and hidden on the UI thread; on failure it
					// stays filled so the user can retry.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (writeFragment != null)
							{
								writeFragment.clearForm();
								hideWriteCommentFragment();
							}
						}
					});
				} 
				catch (InterruptedException err)
				{
					uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
				} 
				catch (MaintenanceException err)
				{
					uiToast.showMessage(err.message, Toast.LENGTH_LONG);
				} 
				catch (MultipartException err)
				{
					uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
				} 
				catch (Exception err)
				{
					uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
				} 
				finally
				{
					// On success and on failure alike, the dialog is dismissed and a comment
					// reload plus an object reload are queued; both run after this job ends on the
					// single worker.
					progress.dismissAllowingStateLoss();
					try
					{
						startCommentDownloading(geoInfo.name, false, true);
						startOneGeoObjectDownloading(geoInfo.name);
					} 
					catch (RejectedExecutionException ree)
					{
						// Do nothing here.
					}
				}
			}
		});
	}

	protected void postComment(String coordinate_id, Comment comment, List<ImageAttachment> imagePathList)
			throws MaintenanceException,
			IOException, InterruptedException, XmlPullParserException
	{
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			connection = createCommentPostConnection(coordinate_id, comment, imagePathList);
			is = connection.getInputStream();
			// Only the error code is read from the reply; no error code means the post succeeded
			// and the analytics events are sent.
			String error_code = XmlResponseParser.parseErrorCode(is);
			if (error_code != null)
			{
				if ("system_maintenance".equals(error_code))
				{
					throw new MaintenanceException(getString(R.string.system_maintenance_now));
				}
				else 
				{
					throw new IOException();
				}
			}

			GrowthPush.getInstance().trackEvent("Post Comment");
			Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_token_post_comment)));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception err) {
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception err) {
				}
			}
		}
	}

	protected HttpURLConnection createCommentPostConnection(String coordinate_id, Comment comment, List<ImageAttachment> imagePathList)
			throws IOException, InterruptedException
	{
		// Null text, user name or icon name are sent as "", so each field is always present in the
		// request.
		String comment_text = comment.text;
		if (comment_text == null) {
			comment_text = "";
		}

		String user_name = comment.userName;
		if (user_name == null) {
			user_name = "";
		}

		String user_icon_name = comment.userIconName;
		if (user_icon_name == null) {
			user_icon_name = "";
		}

		Map<String, String> textMap = new HashMap<String, String>();
	
		textMap.put("cmd", "post_comment");
		textMap.put("coodinate_id", coordinate_id);
		textMap.put("comment", comment_text);
		textMap.put("reputation", comment.reputation);
		textMap.put("user_name", user_name);
		textMap.put("user_icon_name", user_icon_name);
		textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
	
		Map<String, File> picMap = new HashMap<String, File>();
		int index = 0;
		// Attachments become picture_0, picture_1 and so on in list order; two images give
		// picture_0 and picture_1. Each file comes from getResizedFile.
		for (ImageAttachment attachment : imagePathList)
		{
			picMap.put("picture_"+index, attachment.getResizedFile());
			index += 1;
		}

		return new MultipartPoster().postMultipart(SERVER_URL, textMap, picMap);
	}
	
	protected void startRemoveRequestPosting(final String coordinate_id)
	{
		// An earlier removal request still pending is cancelled before the new progress dialog
		// appears.
		if (postRemoveRequestFuture != null)
		{
			postRemoveRequestFuture.cancel(true);
		}

		final ProgressDialogFragment progress = ProgressDialogFragment.newInstance(this, getString(R.string.loading));
		progress.show(getSupportFragmentManager(), PROGRESS_TAG_REMOVE_REQUEST);

		postRemoveRequestFuture = httpExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				RemoveRequestDb remReqDb = new RemoveRequestDb(GeoInfoActivity.this);
				try
				{
					// The local record stops a second request for the same coordinate id without
					// contacting the server.
					if (remReqDb.hasRemoveRequest(coordinate_id))
					{
						throw new AlreadyRequestedException();
					} else
					{
						postRemoveRequest(coordinate_id);
						uiToast.showResourceMessage(R.string.success_request_remove, Toast.LENGTH_SHORT);

						// Recorded only after the server reply had no error code, so a failed
						// request can be sent again.
						remReqDb.addRemoveRequest(coordinate_id);
					}
				} 
				catch (InterruptedException err)
				{
					uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
				} 
				catch (AlreadyRequestedException err)
				{
					uiToast.showResourceMessage(R.string.has_already_requested_removing, Toast.LENGTH_SHORT);
				} 
				catch (MaintenanceException err)
				{
					uiToast.showMessage(err.message, Toast.LENGTH_LONG);
				} 
				catch (MultipartException err)
				{
					uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
				} 
				catch (Exception err)
				{
					uiToast.showResourceMessage(R.string.unknown_error_occurred_please_check_update, Toast.LENGTH_SHORT);
				} 
				finally
				{
					// The local database is closed and the dialog dismissed however the request
					// ended.
					remReqDb.close();
					progress.dismissAllowingStateLoss();
				}
			}
		});
	}

	protected void postRemoveRequest(String coordinate_id)
			throws MaintenanceException, IOException,
			InterruptedException, XmlPullParserException
	{
		InputStream is = null;
		HttpURLConnection connection = null;
		try
		{
			Map<String, String> textMap = new HashMap<String, String>();
			textMap.put("cmd", "request_remove");
			textMap.put("coodinate_id", coordinate_id);
			textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes,"UTF-8"));
			connection = new MultipartPoster().post(SERVER_URL, textMap);
			is = connection.getInputStream();
			// Same error rule as postComment: system_maintenance becomes MaintenanceException and
			// any other code an IOException.
			String error_code = XmlResponseParser.parseErrorCode(is);
			if (error_code != null) 
			{
				if ("system_maintenance".equals(error_code))
				{
					throw new MaintenanceException(getString(R.string.system_maintenance_now));
				}
				else 
				{
					throw new IOException();
				}
			}

			GrowthPush.getInstance().trackEvent("Removal Request (Geo Object)");
			Adjust.trackEvent(new AdjustEvent(getString(R.string.adjust_event_token_removal_request)));
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} 
				catch (Exception err)
				{
				}
			}

			if (connection != null)
			{
				try
				{
					connection.disconnect();
				} catch (Exception err)
				{
				}
			}
		}
	}
	
	protected void startIncreaseOrDecreaseLikesOfCommentPosting(final String commentId, final boolean isIncreasing)
	{
	    if (postIncreaseDecreaseLikesOfCommentFuture != null && !postIncreaseDecreaseLikesOfCommentFuture.isDone() && !postIncreaseDecreaseLikesOfCommentFuture.isCancelled())
	    {
	        return;
	    }
	    
	    postIncreaseDecreaseLikesOfCommentFuture = httpExecutor.submit(new Runnable()
	    {
	        @Override
	        public void run()
	        {
	            try
                {
                    CommentLikeResult result;

                    result = postIncreaseOrDecreaseLikesOfComment(commentId, isIncreasing);

                    // Same success rule as the object like: no error code, a returned id equal to
                    // the one sent, and a count present.
                    if (result.errorCode != null || result.commentId == null || result.likesCount == null || !result.commentId.equals(commentId))
                    {
                    	if ("system_maintenance".equals(result.errorCode))
                    	{
                    		throw new MaintenanceException(getString(R.string.system_maintenance_now));
                    	}
                    	else
                    	{
                    		throw new IOException();
                    	}
                    }
                    else
                    {
                        // Update the database and UI.
                        if (isIncreasing)
                        {
                            myDatabaseHelper.insertCommentLike(commentId);
                        }
                        else
                        {
                            myDatabaseHelper.deleteCommentLikes(commentId);
                        }

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CommentAdapter commentAdapter = getCurAdapter();
                                if (commentAdapter != null)
                                {
                                    int count = commentAdapter.getCount();
                                    // Updates the count on the first comment with the matching id;
                                    // the list is redrawn in finally.
                                    for (int i = 0; i < count; i++)
                                    {
                                        Comment comment = commentAdapter.getItem(i);
                                        if (comment.id.equals(commentId))
                                        {
                                            comment.likesCount = result.likesCount;
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        GeoInfoActivity.this.setGeoInfoEditedActivityResult(geoInfo, true);
                    }
                } 
                catch (InterruptedException err)
                {
                    uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
                }
                catch (MaintenanceException err)
                {
                	uiToast.showMessage(err.message, Toast.LENGTH_LONG);
                }
                catch (MultipartException err)
                {
                    uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
                }
                catch (Exception err)
                {
                    uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
                }
	            finally 
	            {
	                // The list is always redrawn, after failure too, so each row reflects both the
	                // local like record and the count.
	                runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run()
                        {
                            CommentAdapter commentAdapter = getCurAdapter();
                            if (commentAdapter != null)
                            {
                                commentAdapter.notifyDataSetChanged();
                            }
                        }
                    });
	            }
	        }
        });
	}
	
	protected CommentLikeResult postIncreaseOrDecreaseLikesOfComment(String commentId, boolean isIncreasing)
			throws IOException, InterruptedException,
			XmlPullParserException
	{
	    InputStream is = null;
        HttpURLConnection connection = null;
        try {
            Map<String, String> textMap = new HashMap<String, String>();
            
            if (isIncreasing)
            {
                // Unlike the object like path, this method only returns the parsed reply; the
                // caller checks it and updates state.
                textMap.put("cmd", "increase_likes_of_comment");
            }
            else 
            {
                textMap.put("cmd", "decrease_likes_of_comment");
            }
            
            textMap.put("comment_id", commentId);
            textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
            connection = new MultipartPoster().post(SERVER_URL, textMap);
            is = connection.getInputStream();
            
            return CommentLikeParser.parseCommentLikeResponse(is);
        } 
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                } 
                catch (Exception err)
                {
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                } 
                catch (Exception err)
                {
                }
            }
        }
	}
	
	protected void stopIncreaseOrDecreaseLikesOfCommentPosting()
    {
        // Cancels only a job that is still running; a finished or already cancelled Future is left
        // alone.
        if (postIncreaseDecreaseLikesOfCommentFuture != null && !postIncreaseDecreaseLikesOfCommentFuture.isDone() && !postIncreaseDecreaseLikesOfCommentFuture.isCancelled())
        {
            postIncreaseDecreaseLikesOfCommentFuture.cancel(true);
        }
    }
	
	protected void stopIncreaseOrDecreaseLikesOfGeoObjectPosting()
    {
        if (postIncreaseDecreaseLikesOfGeoObjectFuture != null && !postIncreaseDecreaseLikesOfGeoObjectFuture.isDone() && !postIncreaseDecreaseLikesOfGeoObjectFuture.isCancelled())
        {
            postIncreaseDecreaseLikesOfGeoObjectFuture.cancel(true);
        }
    }
	
	/**
	 * Reload the original geo object from the server,
	 * and then update the information panel.
	 */
	protected void startOneGeoObjectDownloading(final String coordinateId)
	{
		// A reload already pending is cancelled, so only the latest request updates the header.
		if (getOneGeoObjectFuture != null)
		{
			getOneGeoObjectFuture.cancel(true);
		}

		getOneGeoObjectFuture = httpExecutor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The header spinner shows while the job runs and is hidden in finally.
					runOnUiThread(showHeaderProgressRun);
					final GeoObject geoObject = getOneGeoObject(coordinateId);
					if (geoObject == null)
					{
						throw new IOException();
					}
					// geoInfo is replaced on the worker thread, while the header gets its own new
					// snapshot on the UI thread.
					geoInfo = geoObject.toSnapshot();
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							onSetHeaderValues(geoObject.toSnapshot(), headerView);
						}
					});
				} 
				catch (InterruptedException err)
				{
					uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
				}
				catch (MultipartException err) 
				{
					uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
				}
				catch (Exception err)
				{
					uiToast.showResourceMessage(R.string.geo_object_update_error, Toast.LENGTH_SHORT);
				} 
				finally {
					runOnUiThread(hideHeaderProgressRun);
					// Runs on failure too, handing back the current geoInfo with the edited flag
					// set.
					setGeoInfoEditedActivityResult(geoInfo, true);
				}
			}
		});
	}

	protected GeoObject getOneGeoObject(String coordinate_id) throws NetworkException, IOException,
			InterruptedException, XmlPullParserException
	{
		// Interruption is checked before connecting and before parsing, matching downloadComments.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			Map<String, String> textMap = new HashMap<String, String>();
			textMap.put("cmd", "get_just_one_object");
			textMap.put("coodinate_id", coordinate_id);
			textMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));
			connection = new MultipartPoster().post(SERVER_URL, textMap);
			is = connection.getInputStream();

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			return analyzeGeoObjectXML(is);
		} 
		finally 
		{
			if (is != null) {
				try {
					is.close();
				} 
				catch (Exception err) {
				}
			}

			if (connection != null) {
				try {
					connection.disconnect();
				} 
				catch (Exception err) {
				}
			}
		}
	}

	protected void setGeoInfoEditedActivityResult(GeoObjectSnapshot geoObject, boolean isGeoEdited)
	{
		final Intent intent = new Intent();
		intent.putExtra("geo_info", geoObject);
		intent.putExtra("is_geo_edited", isGeoEdited);
		// Each call replaces the pending result with this snapshot, so the caller gets the latest
		// one.
		setResult(Activity.RESULT_OK, intent);

		// Set to true even when isGeoEdited is false; onSaveInstanceState keeps it so a recreated
		// screen sets the result again.
		isGeoInfoEdited = true;
	}
	
	private Runnable showHeaderProgressRun = new Runnable() {
		@Override
		public void run() {
			try {
				// headerProgress may still be null, and the NullPointerException is caught and
				// ignored.
				headerProgress.setVisibility(View.VISIBLE);
			} catch (NullPointerException npE) {
			}
		}
	};

	private Runnable hideHeaderProgressRun = new Runnable() {
		@Override
		public void run() {
			try {
				headerProgress.setVisibility(View.GONE);
			}
            catch (NullPointerException npE) {
            }
        }
	};

	/**
	 * Four footer states: loading, Continue button, no-comments text, or nothing. Each runnable
	 * shows at most one of them and ignores errors from missing views.
	 */
	Runnable footerProgressRun = new Runnable() {
		@Override
		public void run() {
			try {
				footerProgress.setVisibility(View.VISIBLE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.GONE);
			}
			catch (Exception e) {
			}
		}
	};

	Runnable footerBtnRun = new Runnable() {
		@Override
		public void run() {
			try 
			{
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.VISIBLE);
				footerTextNoComment.setVisibility(View.GONE);
			}
            catch (Exception e)
            {
            }			
		}
	};

	Runnable footerNoCommentTextRun = new Runnable() 
	{
		@Override
		public void run()
		{
			try
			{
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.VISIBLE);
			}
            catch (Exception e)
            {
            }
        }
	};

	Runnable footerInvisibleRun = new Runnable() {
		@Override
		public void run() {
			try {
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.GONE);
			}
			catch (Exception e) {
			}
		}
	};
	
	public void setFooterBannerAd(String adNetwork)
	{
		// The old banner is removed first, so switching networks or disabling ads leaves no stale
		// view.
		rlayoutFooterAdParent.removeAllViews();

		if (isAdsDisableMode)
		{
			return;
		}
		
		// Names are matched ignoring case; any name not matched, null included, takes the last
		// branch.
		if ("adgeneration".equalsIgnoreCase(adNetwork))
		{
			adGeneFooterBannerView = adViewSetterForFooter.loadAdGeneration(this, rlayoutFooterAdParent);
		}
		else if ("nend".equalsIgnoreCase(adNetwork))
		{
			adViewSetterForFooter.loadAdMob(this, rlayoutFooterAdParent);
		}
		else if ("i-mobile".equalsIgnoreCase(adNetwork))
		{
			adViewSetterForFooter.loadIMobile(this, rlayoutFooterAdParent);
		}
		else
		{
			adViewSetterForFooter.loadAdMob(this, rlayoutFooterAdParent);
		}
	}

	public void setRectangleAd(String adNetwork)
	{
		rlayoutRectangleAdParent.removeAllViews();
		// The separator stays hidden when ads are disabled and shows only when a rectangle ad is
		// placed.
		separatorViewOfRectangleAdParent.setVisibility(View.GONE);

		if (isAdsDisableMode)
		{
			return;
		}
		else
		{
			separatorViewOfRectangleAdParent.setVisibility(View.VISIBLE);
		}

		if ("adgeneration".equalsIgnoreCase(adNetwork))
		{
			adGeneRectangleView = adViewSetterForRectangle.loadAdGeneration(this, rlayoutRectangleAdParent);
		}
		else if ("nend".equalsIgnoreCase(adNetwork))
		{
			adViewSetterForRectangle.loadAdMob(this, rlayoutRectangleAdParent);
		}
		else if ("i-mobile".equalsIgnoreCase(adNetwork))
		{
			adViewSetterForRectangle.loadIMobile(this, rlayoutRectangleAdParent);
		}
		else
		{
			adViewSetterForRectangle.loadAdMob(this, rlayoutRectangleAdParent);
		}
	}
	
	// -----------------Disabling Ads -------------------------
		
	/**
	 * This broadcast receiver is responsible for determining
	 * whether to hide banner ads.
	 */
	private BroadcastReceiver disableAdsOptionStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores broadcasts without the expected action or without the flag extra.
			if (intent == null || !"disable_ads_option_state_announce".equals(intent.getAction())
					|| !intent.hasExtra("is_disable_ads_option_enabled"))
			{
				return;
			}

			// The default is never used, because the extra was checked above.
			boolean isDisableAdsOptionEnabled = intent.getBooleanExtra("is_disable_ads_option_enabled", true);
			isAdsDisableMode = isDisableAdsOptionEnabled;
			
			// Turning the option on removes banners at once; turning it off only clears the flag,
			// and ads appear again the next time this screen is built.
			if (isAdsDisableMode) 
			{
				clearBannerAndRectangleAds();
			}
		}
	};
	/**
	 * Starts true so no ad is placed before onCreate loads the saved purchase state.
	 */
	private boolean isAdsDisableMode = true;
    
	public void onTimeToConsiderRecommendingDisableAdsOption()
	{
		String adfreeSkuId = getString(R.string.inapp_billing_sku_id_disable_ads_subscription);
		// With no subscription product configured, the recommendation never appears.
		if (TextUtils.isEmpty(adfreeSkuId))
		{
			return;
		}
		
	    if (isAdsDisableMode)
	    {
            return;
        }
        
	    MainApplication mainApp = (MainApplication)getApplication();
	    int activityCount = mainApp.activityCount;
	    Long lastLaunchTime = mainApp.lastLaunchTime;
	    
	    boolean time_to_show_dialog = false;
	    // The first trigger in a session shows nothing and raises activityCount to 1; the next
	    // trigger, with count ≥ 1 and no last time, shows the dialog and records the time.
	    if (lastLaunchTime == null && activityCount >= 1)
	    {
	        // The first trigger.
	        time_to_show_dialog = true;
	    }
	    else 
	    {
	    	// After that, 30 days must pass: 30*24*3600 is 2,592,000, and multiplying by 1000L
	    	// gives 2,592,000,000 ms as a long, above the int limit of 2,147,483,647.
	    	if (lastLaunchTime != null && System.currentTimeMillis() - lastLaunchTime >= 30 * 24 * 3600 * 1000l)
	        {
	            // At least 30 days since the dialog was last shown.
	            time_to_show_dialog = true;
	        }
	    }
	    
	    if (time_to_show_dialog)
	    {
	        showRecommendingDisableAdsDialog();
	        mainApp.lastLaunchTime = System.currentTimeMillis();
	    }
	    else
	    {
	        mainApp.activityCount++;
	    }
	}
	
	public void showRecommendingDisableAdsDialog()
	{
		SharedPreferences pref = getSharedPreferences("map", MODE_PRIVATE);
		boolean isFreeTrialNotAvailable = pref.getBoolean(
				"is_free_trial_of_disable_ads_option_confirmed_not_available_for_this_user", false);
		final String skuId = getString(R.string.inapp_billing_sku_id_disable_ads_subscription);
		
		// When a free trial is known to be unavailable, or the billing manager is missing or
		// destroyed, the plain dialog is shown without asking for product details.
		if (isFreeTrialNotAvailable || disableAdsOptionStateManager == null || disableAdsOptionStateManager.isDestroyed())
		{
			showRecommendingDisableAdsDialogWithoutFreeTrialDescription();
		}
		else
		{
			disableAdsOptionStateManager.querySkuDetails("subs", skuId, new SkuDetailsResponseListener()
			{
				@Override
				public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails)
				{
	            	SkuDetails skuDetail = null;
	            	// Picks the detail entry whose id matches the configured subscription; a
	            	// missing list or no match leaves it null.
	            	if (skuDetails != null)
	            	{
	            		for (SkuDetails skuDetailsItem : skuDetails)
	            		{
	            			if (skuId.equals(skuDetailsItem.getSku()))
	            			{
	            				skuDetail = skuDetailsItem;
	            				break;
	            			}
	            		}
	            	}
	            	
	            	String freeTrialMessage = "";
	            	try
	            	{
	            		if (skuDetail != null)
	            		{
			        		// Example: P7D stands for "7 days"
			        		String freeTrialPeriod = skuDetail.getFreeTrialPeriod();
			        		
			        		if (!(TextUtils.isEmpty(freeTrialPeriod)))
			        		{
                                freeTrialPeriod = PeriodFormatter.formatPeriod(GeoInfoActivity.this, freeTrialPeriod);
				        		freeTrialMessage = "\n\n" + getString(R.string.desc_of_free_trial_of_subscription, freeTrialPeriod);
	            			}
	            		}
	            	}
	            	catch (Exception err)
	            	{
	            		// Do nothing.
	            	}
	            	
	            	// The dialog is shown through runOnUiThread. With a trial period it gets the
	            	// trial paragraph; otherwise it falls back to the plain dialog.
	            	if (!(TextUtils.isEmpty(freeTrialMessage)))
	        		{
		        		final String message_for_free_trial = freeTrialMessage;
			        	runOnUiThread(new Runnable()
			        	{
			        		@Override
							public void run()
							{
				        		String title = getString(R.string.dialog_title_for_recommending_disable_ads_option);
				        		String message = getString(R.string.dialog_message_for_recommending_disable_ads_option) + message_for_free_trial;
				        		YesNoDialogFragment dialog = new YesNoDialogFragment(title, message, GeoInfoActivity.this);
				    			getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
							}
			        	});
	        		}
	            	else
	            	{
			        	runOnUiThread(new Runnable()
			        	{
			        		@Override
							public void run()
							{
			        			showRecommendingDisableAdsDialogWithoutFreeTrialDescription();
							}
			        	});
	            	}
	            }
			});
		}
	}
	
	public void showRecommendingDisableAdsDialogWithoutFreeTrialDescription()
	{
		// Uses the same tag as the trial version, so a Yes on either opens DisableAdsActivity.
		String title = getString(R.string.dialog_title_for_recommending_disable_ads_option);
		String message = getString(R.string.dialog_message_for_recommending_disable_ads_option);
		YesNoDialogFragment dialog = new YesNoDialogFragment(title, message, GeoInfoActivity.this);
		getSupportFragmentManager().beginTransaction().add(dialog, TAG_YES_NO_DIALOG_RECOMMENDING_DISABLE_ADS_OPTION).commitAllowingStateLoss();
	}
}
