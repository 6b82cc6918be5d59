/*
 * Abstract activity that lists comments in a ListView whose footer shows progress, a continue
 * button or a no-comment text. Comment pages, single geo-object lookups and like toggles are
 * posted as multipart requests on one single-thread executor, so they run one at a time in submit
 * order. Each kind of task keeps a Future, so a new request is skipped while one is pending or the
 * older one is cancelled. Results come back through runOnUiThread, with CommentDownloader,
 * CommentsUpdater and FooterUpdater driving the list and footer. Subclasses supply geo-object XML
 * parsing and the Intent for the info screen, and an edit reported by that screen is passed up as
 * this activity's result.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the adapter's listener for comment taps and like presses, and as the progress dialog's
 * listener for cancel presses.
 */
public abstract class TimelineActivity extends FragmentActivity implements CommentAdapter.OnCommentActionListener, ProgressDialogFragment.OnProgressCancelListener {
	/**
	 * These keys name both saved-state entries and Intent extras, so the same values flow from the
	 * calling Intent into saved state and on to the info screen's Intent.
	 */
	protected static final String STATE_KEY_IS_GEO_INFO_EDITED = "is_geo_info_edited";
	protected static final String STATE_KEY_AD_NAME = "ad_name";
	protected static final String STATE_KEY_INTERSTITIAL_TRIGGER = "interstitial_trigger";
	protected static final String STATE_KEY_INTERSTITIAL_INTERVAL = "interstitial_interval";
	/**
	 * Used both as the fragment tag and as the switch key in showProgressDialog,
	 * hideProgressDialog and onProgressCancel.
	 */
	protected static final String TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT = "tag_progress_dialog_for_downloading_geo_object";

	/**
	 * httpExecutor has a single thread, so a queued task only starts once the running one has
	 * finished.
	 */
	private ExecutorService httpExecutor, pictureExecutor;
	private GeoDatabase myDatabaseHelper;
	/**
	 * Each Future holds the last submitted task of its kind; isDone and isCancelled tell whether
	 * another may be submitted or whether there is anything left to cancel.
	 */
	private Future<?> downloadAndShowGeoObjectFuture, getCommentFuture, postIncreaseDecreaseLikesOfCommentFuture;

	private TextView footerTextNoComment;
	private Button footerBtnContinue;
	private View footerProgress, footerView;
	private ListView listView;
	/**
	 * Both are read from ServerUrls once in onCreate.
	 */
	private String SERVER_URL, THUMBNAIL_URL;

	/**
	 * Kept across recreation through onSaveInstanceState and applied again as the activity result
	 * in onCreate.
	 */
	private boolean isGeoInfoEdited;
	private String currentAdName;
	/**
	 * When the calling Intent lacks them, the trigger defaults to 0 and the interval to 4.
	 */
	private int currentInterstitialTrigger, currentInterstitialInterval;
	protected ToastPresenter uiToast;
	protected ProgressDialogFragment progressDialogForDownloadingGeoObject;

	/**
	 * Each footer runnable leaves exactly one of the three footer views visible, or none of them;
	 * any exception thrown while setting visibility is swallowed. Background tasks post them with
	 * runOnUiThread.
	 */
	Runnable footerProgressRun = new Runnable() {
		@Override
		public void run() {
			try{
				footerProgress.setVisibility(View.VISIBLE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.GONE);
			}catch(Exception e){}
		}
	}, footerBtnRun = new Runnable() {
		@Override
		public void run() {
			try{
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.VISIBLE);
				footerTextNoComment.setVisibility(View.GONE);
			}catch(Exception e){}
		}
	}, footerNoCommentTextRun = new Runnable() {
		@Override
		public void run() {
			try{
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.VISIBLE);
			}catch(Exception e){}
		}
	}, footerInvisibleRun = new Runnable() {
		@Override
		public void run() {
			try{
				footerProgress.setVisibility(View.GONE);
				footerBtnContinue.setVisibility(View.GONE);
				footerTextNoComment.setVisibility(View.GONE);
			}catch(Exception e){}
		}
	};

	/**
	 * A null object does nothing; the result of the screen comes back to onActivityResult.
	 */
	private void showInfoActivity(GeoObject oneGeoObject){
		if(oneGeoObject != null){
			Intent infoIntent = getIntentToShowInfoActivity();
			infoIntent.putExtra("geo_info", oneGeoObject.toSnapshot());
			infoIntent.putExtra(STATE_KEY_AD_NAME, currentAdName);
			infoIntent.putExtra(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
			infoIntent.putExtra(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
			startActivityForResult(infoIntent, GeoMapActivity.REQUEST_CODE_SHOW_INFO);
		}
	}

	/**
	 * Called on the UI thread by CommentsUpdater for load-more pages; does nothing once no adapter
	 * is attached.
	 */
	protected void addCommentsToListView(List<Comment> listAdd){
		CommentAdapter adapter = getCurAdapter();
		if(adapter != null){
			adapter.addAll(listAdd);
			adapter.notifyDataSetChanged();
		}
	}

	protected abstract GeoObject analyzeGeoObjectXML(InputStream dataInputStream) throws AppExceptions.NetworkException;

	/**
	 * Overridable; the default hands the stream to CommentParser.
	 */
	protected ResultHolder analyzeCommentsXML(InputStream dataInputStream) throws AppExceptions.NetworkException, InterruptedException, XmlPullParserException{
		return CommentParser.parseComments(dataInputStream);
	}

	/**
	 * Cancels only a lookup that is queued or running; cancel(true) interrupts the worker, which
	 * the task notices at its Thread.interrupted checks and then exits without a toast.
	 */
	protected void cancelDownloadingAndShowingGeoObject(){
		if(downloadAndShowGeoObjectFuture != null && !downloadAndShowGeoObjectFuture.isDone() && !downloadAndShowGeoObjectFuture.isCancelled()){
			downloadAndShowGeoObjectFuture.cancel(true);
		}
	}

	/**
	 * After the adapter is detached getCurAdapter returns null, so updates posted later turn into
	 * no-ops.
	 */
	protected void disposeCurAdapter(){
		CommentAdapter curAdapter = getCurAdapter();
		if(curAdapter != null)
			curAdapter.release();
		if(listView != null)
			listView.setAdapter(null);
	}

	/**
	 * Interrupt checks come before connecting and after the stream opens, so a cancelled task
	 * stops without sending a request or without parsing the reply.
	 */
	protected ResultHolder downloadComments(Comment latestComment) throws AppExceptions.NetworkException, IOException, InterruptedException, XmlPullParserException{
		if(Thread.interrupted())
			throw new InterruptedException();

		InputStream dataInputStream = null;
		HttpURLConnection connection = null;
		try{
			// Both pagination values are the same: "-1" for the first page, otherwise the anchor
			// comment's id, e.g. "57" for both keys.
			String commentId = latestComment == null ? "-1" : latestComment.id, excludedId = latestComment != null ? latestComment.id : "-1";
			Map<String, String> postData = new HashMap<>();
			postData.put("cmd", "get_comment_timeline");
			postData.put("pagination_start", commentId);
			postData.put("pagination_exclude", excludedId);
			postData.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));

			connection = new MultipartPoster().post(SERVER_URL, postData);
			dataInputStream = connection.getInputStream();
			if(Thread.interrupted())
				throw new InterruptedException();

			return analyzeCommentsXML(dataInputStream);
		}finally{
			if(dataInputStream != null)
				try{dataInputStream.close();}catch(Exception e){}
			if(connection != null)
				try{connection.disconnect();}catch(Exception e){}
		}
	}

	/**
	 * Because a footer was added, ListView wraps the real adapter in a WrapperListAdapter, and
	 * this unwraps it. Returns null when there is no ListView or its adapter was set to null.
	 */
	protected CommentAdapter getCurAdapter(){
		if(listView != null){
			ListAdapter curAdapter = listView.getAdapter();
			if(curAdapter != null){
				// ListView 加了 footer，真正的适配器被包装在内
				WrapperListAdapter wrapperAdapter = (WrapperListAdapter) curAdapter;
				return (CommentAdapter) wrapperAdapter.getWrappedAdapter();
			}
		}
		return null;
	}

	/**
	 * Returns 0 without an adapter; FooterUpdater reads this to choose the no-comment text.
	 */
	protected int getCurNumOfComments(){
		CommentAdapter adapter = getCurAdapter();
		if(adapter != null)
			return adapter.getCount();
		else
			return 0;
	}

	protected abstract Intent getIntentToShowInfoActivity();

	/**
	 * Follows the same request pattern as downloadComments but for one object id, and the reply is
	 * parsed by the subclass. The caller turns a null result into a download error.
	 */
	protected GeoObject getOneGeoObject(String geoObjectId) throws AppExceptions.NetworkException, IOException, InterruptedException{
		if(Thread.interrupted())
			throw new InterruptedException();

		InputStream dataInputStream = null;
		HttpURLConnection connection = null;

		try{
			Map<String, String> postData = new HashMap<>();
			postData.put("cmd", "get_just_one_object");
			postData.put("coodinate_id", geoObjectId);
			postData.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));

			connection = new MultipartPoster().post(SERVER_URL, postData);
			dataInputStream = connection.getInputStream();
			if(Thread.interrupted())
				throw new InterruptedException();
			return analyzeGeoObjectXML(dataInputStream);
		}finally{
			if(dataInputStream != null)
				try{dataInputStream.close();}catch(Exception e){}
			if(connection != null)
				try{connection.disconnect();}catch(Exception e){}
		}
	}

	/**
	 * Posts to the UI thread, so worker threads may call it; unknown tags are ignored, and
	 * commitAllowingStateLoss lets the removal go through even after state has been saved.
	 */
	protected void hideProgressDialog(final String tag){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(tag){
				case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
					if(progressDialogForDownloadingGeoObject != null)
						getSupportFragmentManager().beginTransaction().remove(progressDialogForDownloadingGeoObject).commitAllowingStateLoss();
					break;
				}
			}
		});
	}

	protected void moveListViewPosition(int index){
		if(listView != null){
			listView.setSelection(index);
		}
	}

	/**
	 * Any returned Intent with is_geo_edited set, whatever the request or result code, marks this
	 * activity as edited, passes that on as its own result and reloads the first page. A failure
	 * to submit the reload, such as after the executor shut down, becomes a toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(data != null && data.getBooleanExtra("is_geo_edited", false)){
			isGeoInfoEdited = true;
			setGeoInfoEditedActivityResult(true);
			try{
				startCommentDownloading(false);
			}catch(Exception e){
				uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClickCommentGeoObjectInfo(Comment entry){
		startDownloadingAndShowingGeoObject(entry.coordinateId);
	}

	@Override
	public void onClickLikeCommentButton(Comment commentEntry){
		// A like already recorded in the local database means this press removes it.
		boolean wantsToLike = !myDatabaseHelper.hasCommentLike(commentEntry.id);
		startIncreaseOrDecreaseLikesOfCommentPosting(commentEntry.id, wantsToLike);
	}

	/**
	 * Executors, URLs and the toast helper are set up before the first startCommentDownloading,
	 * which needs all of them.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_timeline);
		myDatabaseHelper = GeoDatabase.getInstance(getApplicationContext());
		httpExecutor = Executors.newSingleThreadExecutor();
		pictureExecutor = Executors.newFixedThreadPool(5);
		SERVER_URL = ServerUrls.getPhpBaseUrl(this);
		THUMBNAIL_URL = ServerUrls.getThumbnailBaseUrl(this);
		uiToast = new ToastPresenter(this);

		// Saved state takes priority over the Intent, so a recreated activity keeps its values.
		if(savedInstanceState != null){
			isGeoInfoEdited = savedInstanceState.getBoolean(STATE_KEY_IS_GEO_INFO_EDITED);
			if(isGeoInfoEdited)
				setGeoInfoEditedActivityResult(isGeoInfoEdited);
			currentAdName = savedInstanceState.getString(STATE_KEY_AD_NAME);
			currentInterstitialTrigger = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_TRIGGER);
			currentInterstitialInterval = savedInstanceState.getInt(STATE_KEY_INTERSTITIAL_INTERVAL);
		}else{
			Intent callingIntent = getIntent();
			if(callingIntent != null){
				currentAdName = callingIntent.getStringExtra(STATE_KEY_AD_NAME);
				currentInterstitialTrigger = callingIntent.getIntExtra(STATE_KEY_INTERSTITIAL_TRIGGER, 0);
				currentInterstitialInterval = callingIntent.getIntExtra(STATE_KEY_INTERSTITIAL_INTERVAL, 4);
			}
		}

		//填充并设置footerView
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(LayoutIds.view_list_footer_comment, null);
		footerProgress = footerView.findViewById(IdResources.view_listFooter_comment_progress);
		footerBtnContinue = (Button) footerView.findViewById(IdResources.view_listFooter_comment_btn_continue);
		footerBtnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				try{
					// true appends the next page; the submit throws RejectedExecutionException
					// once onDestroy has shut the executor down.
					startCommentDownloading(true);
				}catch(RejectedExecutionException e){
					uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
				}
			}
		});
		footerTextNoComment = (TextView) footerView.findViewById(IdResources.view_listFooter_text_noCommentPosted);

		listView = findViewById(IdResources.activity_timeline_listView_comments);
		// The footer is added before setAdapter, so the adapter gets wrapped and getCurAdapter's
		// cast holds; the false flag makes the footer unselectable.
		listView.addFooterView(footerView, null, false);

		CommentAdapter adapter = onCreateCommentListAdapter(new ArrayList<Comment>());
		listView.setAdapter(adapter);

		// Created once and reused, added and removed under the same tag by showProgressDialog and
		// hideProgressDialog.
		progressDialogForDownloadingGeoObject = ProgressDialogFragment.newInstanceWithCancelButton(this, getString(StringResources.loading), getString(StringResources.cancel));

		try{
			startCommentDownloading(false);
		}catch(Exception e){
			uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Subclasses may override to supply their own adapter.
	 */
	protected CommentAdapter onCreateCommentListAdapter(List<Comment> previousComments){
		return new CommentAdapter(this, previousComments, true, this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		httpExecutor.shutdownNow();
		pictureExecutor.shutdownNow();
		disposeCurAdapter();
		// The like task keeps its own reference taken at submit time, so clearing this field does
		// not affect a post already in flight.
		myDatabaseHelper = null;
	}

	@Override
	public void onProgressCancel(String progressDialogTag){
		switch(progressDialogTag){
		case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
			cancelDownloadingAndShowingGeoObject();
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_KEY_IS_GEO_INFO_EDITED, isGeoInfoEdited);
		outState.putString(STATE_KEY_AD_NAME, currentAdName);
		outState.putInt(STATE_KEY_INTERSTITIAL_TRIGGER, currentInterstitialTrigger);
		outState.putInt(STATE_KEY_INTERSTITIAL_INTERVAL, currentInterstitialInterval);
	}

	/**
	 * The command name follows wantsToLike, and the parsed reply is checked by the caller.
	 */
	protected CommentLikeParser.CommentLikeResult postIncreaseOrDecreaseLikesOfComment(String likedCommentId, boolean wantsToLike) throws IOException, InterruptedException, XmlPullParserException{
		InputStream dataInputStream = null;
		HttpURLConnection connection = null;

		try{
			Map<String, String> postData = new HashMap<>();
			postData.put("cmd", wantsToLike ? "increase_likes_of_comment" : "decrease_likes_of_comment");
			postData.put("comment_id", likedCommentId);
			postData.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));

			connection = new MultipartPoster().post(SERVER_URL, postData);
			dataInputStream = connection.getInputStream();
			return CommentLikeParser.parseCommentLikeResponse(dataInputStream);
		}finally{
			if(dataInputStream != null)
				try{dataInputStream.close();}catch(Exception e){}
			if(connection != null)
				try{connection.disconnect();}catch(Exception e){}
		}
	}

	/**
	 * CommentsUpdater passes refresh false, which keeps the scroll position; with true the list
	 * jumps to position 1, the second row.
	 */
	protected void setCommentsToListView(List<Comment> entries, boolean refresh){
		CommentAdapter curAdapter = getCurAdapter();
		if(curAdapter != null){
			curAdapter.clearComments();
			curAdapter.addAll(entries);
			curAdapter.notifyDataSetChanged();
			if(refresh)
				moveListViewPosition(1);
		}
	}

	/**
	 * Replaces the activity result with RESULT_OK and an is_geo_edited extra, and sets the field
	 * that onSaveInstanceState writes.
	 */
	protected void setGeoInfoEditedActivityResult(boolean isGeoInfoEdited){
		Intent intent = new Intent();
		intent.putExtra("is_geo_edited", isGeoInfoEdited);
		setResult(RESULT_OK, intent);
		this.isGeoInfoEdited = true;
	}

	protected void showProgressDialog(final String tag){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(tag){
				case TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT:
					if(progressDialogForDownloadingGeoObject != null)
						getSupportFragmentManager().beginTransaction().add(progressDialogForDownloadingGeoObject, tag).commitAllowingStateLoss();
					break;
				}
			}
		});
	}

	/**
	 * A request is ignored while an earlier download is queued or running, so pressing continue
	 * twice during one load starts one download only.
	 */
	protected void startCommentDownloading(boolean appendCommentToEndOfList){
		if(getCommentFuture == null || getCommentFuture.isCancelled() || getCommentFuture.isDone()){
			getCommentFuture = httpExecutor.submit(new CommentDownloader(this, appendCommentToEndOfList));
		}
	}

	protected void startDownloadingAndShowingGeoObject(final String geoObjectId){
		// The newest lookup wins: a queued earlier one never starts, and a running one is
		// interrupted.
		cancelDownloadingAndShowingGeoObject();//cancel当前任务

		downloadAndShowGeoObjectFuture = httpExecutor.submit(new Runnable() {
			@Override
			public void run(){
				try{
					// Shown from the worker thread; showProgressDialog itself switches to the UI
					// thread.
					showProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);

					if(Thread.interrupted()) throw new InterruptedException();
					final GeoObject oneGeoObject = getOneGeoObject(geoObjectId);
					// A null object falls through to an IOException and ends in the generic
					// download error toast.
					if(oneGeoObject != null){
						if(Thread.interrupted()) throw new InterruptedException();
						runOnUiThread(new Runnable() {
							@Override
							public void run(){
								showInfoActivity(oneGeoObject);
							}
						});
					}else
						throw new IOException();
				}catch(InterruptedException e){
					// 被取消时不提示
				}catch(AppExceptions.NetworkException e){
					// Only the "geo_object_not_found" error code gets the removed-from-map
					// message; any other code gets the generic download error.
					uiToast.showResourceMessage("geo_object_not_found".equals(e.errorCode) ? StringResources.that_geo_object_already_removed_from_map : StringResources.download_error, Toast.LENGTH_SHORT);
				}catch(MultipartPoster.MultipartException e){
					uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
				}catch(Exception e){
					uiToast.showResourceMessage(StringResources.download_error, Toast.LENGTH_SHORT);
				}finally{
					// Runs on every outcome, including cancellation, so the dialog never stays
					// open.
					hideProgressDialog(TAG_PROGRESS_DIALOG_FOR_DOWNLOADING_GEO_OBJECT);
				}
			}
		});
	}

	protected void startIncreaseOrDecreaseLikesOfCommentPosting(final String likedCommentId, final boolean wantsToLike){
		// A press is ignored while an earlier like post is queued or running.
		if(postIncreaseDecreaseLikesOfCommentFuture == null || postIncreaseDecreaseLikesOfCommentFuture.isDone() || postIncreaseDecreaseLikesOfCommentFuture.isCancelled()){
			final GeoDatabase likeDatabaseHelper = myDatabaseHelper;
			postIncreaseDecreaseLikesOfCommentFuture = httpExecutor.submit(new Runnable() {
				@Override
				public void run(){
					try{
						CommentLikeParser.CommentLikeResult response = postIncreaseOrDecreaseLikesOfComment(likedCommentId, wantsToLike);
						// A reply is accepted only with no error code, with both id and count
						// present, and with an id equal to the one sent. The "system_maintenance"
						// code gives a long toast with its message; any other rejection becomes an
						// IOException and the generic error toast.
						if(response.errorCode != null || response.commentId == null || response.likesCount == null || !response.commentId.equals(likedCommentId)){
							if("system_maintenance".equals(response.errorCode))
								throw new AppExceptions.MaintenanceException(getString(StringResources.system_maintenance_now));
							else
								throw new IOException();
						}else{
							//记录本地点赞状态
							if(wantsToLike)
								likeDatabaseHelper.insertCommentLike(likedCommentId);
							else
								likeDatabaseHelper.deleteCommentLikes(likedCommentId);

							// Sets likesCount on the first listed comment with that id only; the
							// list is redrawn by the finally block.
							CommentAdapter curAdapter = getCurAdapter();
							if(curAdapter != null){
								Comment commentToEdit;
								for(int i = 0, num = curAdapter.getCount(); i < num; i++){
									commentToEdit = curAdapter.getItem(i);
									if(commentToEdit.id.equals(likedCommentId)){
										commentToEdit.likesCount = response.likesCount;
										break;
									}
								}
							}
							// Likes count as an edit, so the calling activity receives the edited
							// result too.
							setGeoInfoEditedActivityResult(true);
						}
					}catch(InterruptedException e){
						uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
					}catch(AppExceptions.MaintenanceException e){
						uiToast.showMessage(e.message, Toast.LENGTH_LONG);
					}catch(MultipartPoster.MultipartException e){
						uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
					}catch(Exception e){
						uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
					}finally{
						// Redraws the list on every outcome, success or failure.
						runOnUiThread(new Runnable() {
							@Override
							public void run(){
								CommentAdapter curAdapter = getCurAdapter();
								if(curAdapter != null)
									curAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Cancels only a like post that is queued or running; a queued one then never starts.
	 */
	protected void stopIncreaseOrDecreaseLikesOfCommentPosting(){
		if(postIncreaseDecreaseLikesOfCommentFuture != null && !postIncreaseDecreaseLikesOfCommentFuture.isDone() && !postIncreaseDecreaseLikesOfCommentFuture.isCancelled())
			postIncreaseDecreaseLikesOfCommentFuture.cancel(true);
	}
}
