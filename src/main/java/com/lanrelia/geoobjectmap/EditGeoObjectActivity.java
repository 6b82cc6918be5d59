/*
 * Lets the user create a new geo object or edit an existing one. The name and memo fields, plus
 * the pictures held by a picture fragment, are sent as one multipart POST on a single background
 * thread while a cancelable progress dialog is shown. The snapshot passed in the launching intent
 * supplies the coordinates, the id used when editing and the starting form values; without it the
 * screen closes at once. A submit runs onClick, then startPostGeoObject, then postNewGeoObject,
 * which builds its fields through getPostListOfPostNewGeoObject. Cancelling the dialog interrupts
 * the pending task through the stored Future, and the camera capture URI survives recreation
 * through saved instance state.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.growthpush.GrowthPush;
import com.lanrelia.geoobjectmap.AppExceptions.MaintenanceException;
import com.lanrelia.geoobjectmap.GeoObject.GeoObjectSnapshot;
import com.lanrelia.geoobjectmap.ImagePickerDialogFragment.PhotoUriCallback;
import com.lanrelia.geoobjectmap.MultipartPoster.MultipartException;
import com.lanrelia.geoobjectmap.ProgressDialogFragment.OnProgressCancelListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

public class EditGeoObjectActivity
    extends FragmentActivity
    implements View.OnClickListener, PhotoUriCallback, OnProgressCancelListener
{

    /**
     * Tag the progress dialog is shown under; onProgressCancel compares against it so only this
     * dialog's cancel stops the upload.
     */
    protected static final String PROGRESS_TAG_POST_GEO_OBJECT = "post_geo_object";

    /**
     * Endpoint for every POST, read from ServerUrls in onCreate.
     */
    protected String SERVER_URL;

    /**
     * Set from the "is_edit_geo_object" intent extra; selects the title, the server command, the
     * tracked event and the success message.
     */
    protected boolean isEdit = false;
    /**
     * Snapshot from the "geo_info" extra; if it stays null, onCreate finishes the activity.
     */
    protected GeoObjectSnapshot geoInfo;

    protected ToastPresenter uiToast;

    protected ScrollView scrollViewRoot;
    protected EditText editName;
    protected EditText editMemo;
    protected Button btnSubmit;
    protected PicturePostFragment pictureFragment;

    /**
     * Handle of the latest submitted upload, kept so cancelPostGeoObject can interrupt it; each
     * submit overwrites it.
     */
    protected Future<?> postGeoObjectFuture;

    protected static final String STATE_KEY_NAME = "name";
    protected static final String STATE_KEY_MEMO = "memo";
    protected static final String STATE_KEY_SCROLL_Y = "scroll_y";

    private static final String STATE_KEY_TEMP_CAMERA_URI = "temp_camera_uri";

    /**
     * Single-thread executor, so uploads run one after another off the UI thread; it is shut down
     * in onDestroy, and later submits then throw RejectedExecutionException.
     */
    protected ExecutorService httpExecutor;

    /**
     * Content URI the camera writes a captured photo to; set by the picker callback, stored in
     * outState, then read and cleared in onActivityResult.
     */
    protected Uri temp_camera_uri;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        httpExecutor = Executors.newSingleThreadExecutor();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_edit_geo_object);
        isEdit = getIntent().getBooleanExtra("is_edit_geo_object", false);

        setTitle(isEdit() ? R.string.edit_geo_object : R.string.post_new_geo_object);

        // A wrongly typed extra throws ClassCastException, which is swallowed; geoInfo then stays
        // null and the check below closes the screen.
        try{ geoInfo = (GeoObjectSnapshot)getIntent().getSerializableExtra("geo_info"); }catch(Exception ex){}

        uiToast = new ToastPresenter(getApplicationContext());
        SERVER_URL = ServerUrls.getPhpBaseUrl(this);


        scrollViewRoot = (ScrollView)findViewById(R.id.activity_editGeoObject_scrollView);
        editName = (EditText)findViewById(R.id.activity_editGeoObject_edit_name);
        editMemo = (EditText)findViewById(R.id.activity_editGeoObject_edit_memo);
        pictureFragment = (PicturePostFragment)getSupportFragmentManager().findFragmentById(R.id.activity_editGeoObject_fragment_picture);

        btnSubmit = (Button)findViewById(R.id.activity_btn_submit);
        btnSubmit.setOnClickListener(this);

        // The submit listener is already attached, but finish() plus the early return means no
        // field is filled from a missing snapshot.
        if(geoInfo == null)
        {
            uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // On a fresh start the form is filled from the snapshot; after recreation the typed text
        // is restored instead, so the user's edits are not overwritten by the original values.
        if(savedInstanceState == null)
        {
            editName.setText(geoInfo.title);
            editMemo.setText(geoInfo.thumbnailUrl);
            List<AnimatedImageItem> imageItems = geoInfo.pictures;
            if(imageItems != null) pictureFragment.setServerPictures(imageItems, false);
        }
        else
        {
            editName.setText(savedInstanceState.getString(STATE_KEY_NAME));
            editMemo.setText(savedInstanceState.getString(STATE_KEY_MEMO));
            final int scrollY = savedInstanceState.getInt(STATE_KEY_SCROLL_Y);
            // Posted so the scroll runs after the restored content has been laid out; scrolling
            // before layout would find no content height to scroll into.
            scrollViewRoot.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewRoot.scrollTo(0, scrollY);
                }   });

            temp_camera_uri = savedInstanceState.getParcelable(STATE_KEY_TEMP_CAMERA_URI);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Interrupts a running upload task and makes any later submit throw
        // RejectedExecutionException.
        httpExecutor.shutdownNow();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_KEY_NAME, editName.getText().toString());
        outState.putString(STATE_KEY_MEMO, editMemo.getText().toString());
        outState.putInt(STATE_KEY_SCROLL_Y, scrollViewRoot.getScrollY());

        outState.putParcelable(STATE_KEY_TEMP_CAMERA_URI, temp_camera_uri);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        com.ironsource.mediationsdk.IronSource.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        scrollViewRoot.requestFocus();
        com.ironsource.mediationsdk.IronSource.onPause(this);
    }

    @Override
    public void onClick(View clickedView)
    {
        if(clickedView.getId() == R.id.activity_btn_submit)
        {
            // RejectedExecutionException means the executor is already shut down, so the tap is
            // ignored.
            try{ startPostGeoObject(); }
            catch(RejectedExecutionException ex)
            {
            }
        }
    }

    protected void startPostGeoObject()
    {
        // Shown before the task is submitted; the task's finally block dismisses it on success, on
        // cancel and on every error path.
        final ProgressDialogFragment progressFragment =
            ProgressDialogFragment.newInstance(
                EditGeoObjectActivity.this,
                getString(R.string.loading));
        progressFragment.show(getSupportFragmentManager(), PROGRESS_TAG_POST_GEO_OBJECT);

        postGeoObjectFuture = httpExecutor.submit(new Runnable(){
                public final void run()
                {
                    try
                    {
                        postNewGeoObject();

                        Intent retData = new Intent();
                        // Lets the caller see in the result that the geo object changed.
                        retData.putExtra("is_geo_edited", true);
                        setResult(RESULT_OK, retData);



                        uiToast.showResourceMessage(isEdit() ? R.string.success_edit_geo_object : R.string.success_post_new_geo_object, Toast.LENGTH_SHORT);

                        finish();
                    }
                    catch(InterruptedException e)
                    {
                        uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
                    }
                    catch(MaintenanceException mex)
                    {
                        // The message is the localized string chosen in postNewGeoObject for the
                        // server's error code.
                        uiToast.showMessage(mex.message, Toast.LENGTH_SHORT);
                    }

                    catch(MultipartException mux)
                    {
                        uiToast.showResourceMessage(R.string.communication_error, Toast.LENGTH_SHORT);
                    }

                    catch(Exception ex)
                    {
                        uiToast.showResourceMessage(R.string.unknown_error_occurred_please_check_update, Toast.LENGTH_SHORT);
                    }

                    finally
                    {
                        try
                        {
                            // dismissAllowingStateLoss avoids failing when the activity state was
                            // already saved; any remaining exception, such as the dialog already
                            // being gone, is ignored.
                            progressFragment.dismissAllowingStateLoss();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }});
    }

    protected void cancelPostGeoObject()
    {
        // cancel(true) interrupts the worker thread; postNewGeoObject checks that flag before
        // opening the connection.
        if(postGeoObjectFuture != null) postGeoObjectFuture.cancel(true);
    }

    protected GeoObjectSnapshot getGeoInfo()
    {
        return geoInfo;
    }

    protected boolean isEdit()
    {
        return isEdit;
    }

    /**
     * Merges the form fields, the removed picture ids and the picture files into text and file
     * maps, posts them as multipart, and reads an error code from the XML response. A null code
     * means success and fires the tracking events. system_maintenance, uneditable_geo_object and
     * no_geo_object_name become a MaintenanceException carrying a localized message, and any other
     * code becomes a plain IOException. The stream and the connection are closed in finally on
     * every path.
     */
    protected void postNewGeoObject()
        throws MaintenanceException, IOException, InterruptedException, XmlPullParserException
    {
        InputStream responseStream = null;
        HttpURLConnection connection = null;
        try
        {
            Map<String, String> textParams = new HashMap<String, String>();
            Map<String, File> fileParams = new HashMap<String, File>();

            for(final BasicNameValuePair bnvp : getPostListOfPostNewGeoObject())
            {
                textParams.put(bnvp.getName(), bnvp.getValue());
            }
            pictureFragment.putRemovedPictureIds(textParams);
            pictureFragment.putPictureFiles(fileParams);

            final MultipartPoster mpf = new MultipartPoster();

            // Checked before the request is opened, so a cancel that arrives while the parameters
            // are being built skips the upload entirely.
            if(Thread.interrupted()) throw new InterruptedException();

            connection = mpf.postMultipart(SERVER_URL, textParams, fileParams);

            responseStream = connection.getInputStream();
            try
            {
                final String errorCode = XmlResponseParser.parseErrorCode(responseStream);
                if(errorCode != null)
                {
                    if("system_maintenance".equals(errorCode))
                    {
                        throw new MaintenanceException(getString(R.string.system_maintenance_now));
                    }

                    else if("uneditable_geo_object".equals(errorCode))
                    {
                        throw new MaintenanceException(getString(R.string.uneditable_geo_object));
                    }

                    else if("no_geo_object_name".equals(errorCode))
                    {
                        throw new MaintenanceException(getString(R.string.please_enter_geo_object_name));
                    }

                    // An unrecognised code ends up in startPostGeoObject's generic catch, which
                    // shows the unknown-error message.
                    throw new IOException();
                }

                else
                {
                    // The event name and Adjust token differ between edit and new-post mode.
                    final String trackTag = isEdit() ? "Edit Geo Object Info" : "Post Geo Object";
                    final int resId = isEdit() ? R.string.adjust_event_token_edit_geo_object_info : R.string.adjust_event_token_post_geo_object;

                    GrowthPush.getInstance().trackEvent(trackTag);
                    AdjustEvent adjustEvent = new AdjustEvent(getString(resId));
                    Adjust.trackEvent(adjustEvent);

                }
            }
            catch(InterruptedException iex)
            {
                throw iex;
            }
        }
        finally
        {
            if(responseStream != null) try{ responseStream.close(); }catch(Exception ex){}
            if(connection != null) try{ connection.disconnect(); }catch(Exception ex){}
        }
    }

    /**
     * Builds the ordered form fields: cmd, then coodinate_id (editing only), then version_code,
     * geo_object_name, lat, lng, memo and app_api_key. For example, editing sends
     * cmd=update_object with coodinate_id taken from the snapshot's name, while a new post sends
     * cmd=post_object with no id. If the app's own package info cannot be found, a
     * MaintenanceException with the generic error string is thrown.
     */
    protected List<BasicNameValuePair> getPostListOfPostNewGeoObject()
        throws MaintenanceException
    {
        final GeoObjectSnapshot geoInfo = getGeoInfo();

        final List<BasicNameValuePair> postList = new ArrayList<BasicNameValuePair>();
        postList.add(isEdit() ?
                new BasicNameValuePair("cmd", "update_object") :
                new BasicNameValuePair("cmd", "post_object"));

        if(isEdit()) postList.add(new BasicNameValuePair("coodinate_id", geoInfo.name));

        try
        {
            final int versionCode = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
                                                                                                 0).versionCode;
            postList.add(new BasicNameValuePair("version_code", String.valueOf(versionCode)));
        }
        catch(PackageManager.NameNotFoundException nnf)
        {
            throw new MaintenanceException(getString(R.string.error));
        }

        String name = editName.getText().toString();
        if(name == null) name = "";

        postList.add(new BasicNameValuePair("geo_object_name", name));
        // The coordinates always come from the snapshot; this screen does not change them.
        postList.add(new BasicNameValuePair("lat", String.valueOf(geoInfo.latitude)));
        postList.add(new BasicNameValuePair("lng", String.valueOf(geoInfo.longitude)));
        postList.add(new BasicNameValuePair("memo", editMemo.getText().toString()));


        // The key bytes are decoded as UTF-8; if that encoding fails, the failure is only logged
        // and the app_api_key field is left out of the list.
        try{ postList.add(new BasicNameValuePair("app_api_key", new String(SecretKeyHolder.keyBytes,
                                                                                       "UTF-8"))); }
        catch (UnsupportedEncodingException e){ e.printStackTrace(); }

        return postList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handles only picker request codes; all others go straight to super.
        if(ImagePickerDialogFragment.isGalleryRequest(requestCode))
        {
            if(resultCode == Activity.RESULT_OK)
            {
                try
                {
                    ImageAttachment pickedFile;

                    // A gallery pick returns its URI in data, while a camera capture returns none,
                    // so the URI reserved earlier through onUriToSaveCameraImageGenerated is used
                    // instead.
                    if(data != null && data.getData() != null)
                    {
                        pickedFile = new ImageAttachment(getApplicationContext(), data.getData());
                    }
                    else
                    {
                        pickedFile = new ImageAttachment(getApplicationContext(), temp_camera_uri);

                        // Below Android 10 the camera URI's path is treated as a file path and
                        // passed to scanMediaFile as a JPEG if the file exists; any failure here
                        // is ignored.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        {
                            try
                            {
                                File file = new File(temp_camera_uri.getPath());

                                if(file.exists())
                                {
                                    ImagePickerDialogFragment.scanMediaFile(this, file.getAbsolutePath(), "image/jpeg");
                                }
                            }
                            catch (Exception e){ }
                        }
                    }

                    pictureFragment.addLocalPicture(pickedFile);
                }
                catch(IOException e)
                {
                    uiToast.showResourceMessage(R.string.error, Toast.LENGTH_SHORT);
                }
            }
            else
            {
                // On a cancelled pick from Android 10 up, the content URI prepared for the camera
                // is passed to deleteContentUri.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    ImagePickerDialogFragment.deleteContentUri(getApplicationContext(), temp_camera_uri);
                }
            }

            // Cleared after either outcome so a later result cannot reuse a stale camera URI.
            temp_camera_uri = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProgressCancel(String tag)
    {
        // Cancels with any other tag are ignored.
        if(PROGRESS_TAG_POST_GEO_OBJECT.equals(tag)) cancelPostGeoObject();
    }

    @Override
    public void onUriToSaveCameraImageGenerated(Uri uri)
    {
        // Stored before the camera starts so onActivityResult can locate the photo when the
        // returned data is empty.
        temp_camera_uri = uri;
    }
}
