/*
 * Lets the user move an existing geo object by panning a map. The old position is drawn as a faded
 * pin, and the map camera's centre at the moment of confirming becomes the new latitude and
 * longitude. The snapshot comes from the intent on first start and from saved state afterwards.
 * Confirming writes the new coordinates into the snapshot and runs postLatLng on a single
 * background thread behind a cancelable progress dialog. On success the activity returns RESULT_OK
 * with "is_geo_edited" and closes. The map arrives asynchronously in onMapReady, so map stays null
 * until then.
 */
package com.lanrelia.geoobjectmap;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.growthpush.GrowthPush;
import com.lanrelia.geoobjectmap.AppExceptions.MaintenanceException;
import com.lanrelia.geoobjectmap.GeoObject.GeoObjectSnapshot;
import com.lanrelia.geoobjectmap.MultipartPoster.MultipartException;
import com.lanrelia.geoobjectmap.ProgressDialogFragment.OnProgressCancelListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.xmlpull.v1.XmlPullParserException;

public class EditLatLngActivity
    extends FragmentActivity
    implements OnMapReadyCallback, OnProgressCancelListener
{

    /**
     * Null until onMapReady; the confirm handler and setMapCamera catch the NullPointerException
     * this causes before then.
     */
    protected GoogleMap map;
    /**
     * Faded marker at the position the object had when the map loaded.
     */
    protected Marker oldMarker;
    protected GeoObjectSnapshot geoInfo;

    /**
     * Used both as the intent extra name and as the saved-state key.
     */
    protected static final String STATE_KEY_GEO_INFO = "geo_info";

    protected ToastPresenter uiToast;

    protected Future<?> postLatLngFuture;


    /**
     * Whether the purchased disable-ads option is on, loaded from the saved purchase in onCreate.
     */
    protected boolean isAdsDisableMode = true;

    protected ExecutorService httpExecutor;

    protected String SERVER_URL;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One worker thread, so confirms are posted in order; it is shut down in onDestroy.
        httpExecutor = Executors.newSingleThreadExecutor();
        SERVER_URL = ServerUrls.getPhpBaseUrl(this);

        setTitle(R.string.edit_lat_lng);
        setContentView(R.layout.activity_edit_lat_lng);
        uiToast = new ToastPresenter(this);

        isAdsDisableMode = BillingManager.loadSavedPurchase(this).isDisableAdsOptionEnabled();


        if(savedInstanceState == null)
        {
            geoInfo = (GeoObjectSnapshot)getIntent().getSerializableExtra(STATE_KEY_GEO_INFO);
        }

        else
        {
            // After recreation the saved snapshot is used, so coordinates written by an earlier
            // confirm are kept rather than reloaded from the intent.
            geoInfo = (GeoObjectSnapshot)savedInstanceState.getSerializable(STATE_KEY_GEO_INFO);
        }


        findViewById(R.id.activity_editLatLng_btn_decideTarget).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View btnDecideTarget)
                {
                    try
                    {
                        // The point at the screen centre is taken as the new location. The
                        // snapshot is changed in place before posting, so a failed post still
                        // leaves the new coordinates in it and in saved state.
                        final LatLng newTarget = map.getCameraPosition().target;

                        geoInfo.latitude = newTarget.latitude;
                        geoInfo.longitude = newTarget.longitude;

                        try { startLatLngPosting(geoInfo); }
                        catch(RejectedExecutionException ex)
                        {
                        }
                    }
                    catch(NullPointerException ex)
                    {
                    }
                }   });

        findViewById(R.id.activity_editLatLng_btn_cancelTarget).setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View btnCancelTarget)
                {
                    finish();
                }   });

        SupportMapFragment mapFragment =
            (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.activity_editLatLng_fragment_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        httpExecutor.shutdownNow();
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
        com.ironsource.mediationsdk.IronSource.onPause(this);
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        this.map = map;

        // The my-location layer is enabled only when both coarse and fine location are granted.
        if(isLocationPermissionsGranted())
        {
            map.setMyLocationEnabled(true);
        }

        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.setIndoorEnabled(false);

        this.map.getUiSettings().setMapToolbarEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(true);

        final MarkerOptions markerOpts = createMarkerOptionsForOldMarker(geoInfo);
        oldMarker = this.map.addMarker(markerOpts);
        // Centres the camera on the old position at zoom 17, so confirming without panning posts
        // the unchanged coordinates.
        setMapCamera(geoInfo.latitude, geoInfo.longitude, 17.0f);
    }

    protected MarkerOptions createMarkerOptionsForOldMarker(GeoObjectSnapshot geoMinContent)
    {
        final MarkerOptions markerOpts = new MarkerOptions();
        markerOpts.draggable(false);
        // Anchors the icon near its bottom centre so the pin's tip, not its middle, sits on the
        // coordinate.
        markerOpts.anchor(0.5f, 0.95f);
        markerOpts.position(new LatLng(geoMinContent.latitude, geoMinContent.longitude));


        final int resId = R.drawable.pin_default;
        markerOpts.icon(BitmapDescriptorFactory.fromResource(resId));
        // Drawn at 40% opacity and not draggable, so it serves only as a reference while the map
        // is panned.
        markerOpts.alpha(0.4f);

        return markerOpts;
    }

    protected void cancelPostLatLng()
    {
        if(postLatLngFuture != null) postLatLngFuture.cancel(true);
    }

    /**
     * Sends a plain form POST with cmd=update_latlng_only, coodinate_id, lat, lng and app_api_key,
     * then reads an error code from the XML response. system_maintenance and uneditable_geo_object
     * become a MaintenanceException carrying a localized message, any other code becomes an
     * IOException, and a null code fires the tracking events. The stream and connection are closed
     * in finally.
     */
    protected void postLatLng(GeoObjectSnapshot newTarget)
        throws MaintenanceException, IOException, InterruptedException, XmlPullParserException
    {
        InputStream responseStream = null;
        HttpURLConnection connection = null;
        try
        {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("cmd", "update_latlng_only");
            paramsMap.put("coodinate_id", newTarget.name);
            paramsMap.put("lat", String.valueOf(newTarget.latitude));
            paramsMap.put("lng", String.valueOf(newTarget.longitude));
            // UnsupportedEncodingException is an IOException, so an encoding failure here aborts
            // the post and reaches the generic error message.
            paramsMap.put("app_api_key", new String(SecretKeyHolder.keyBytes, "UTF-8"));

            connection = new MultipartPoster().post(SERVER_URL, paramsMap);


            responseStream = connection.getInputStream();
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

                throw new IOException();
            }

            else
            {
                GrowthPush.getInstance().trackEvent("Edit Geo Object Location");
                AdjustEvent adjustEvent = new AdjustEvent(getString(R.string.adjust_event_token_edit_geo_object_location));
                Adjust.trackEvent(adjustEvent);

            }
        }
        finally
        {
            if(responseStream != null) try{ responseStream.close(); }catch(Exception ex){}
            if(connection != null) try{ connection.disconnect(); }catch(Exception ex){}
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putSerializable(STATE_KEY_GEO_INFO, geoInfo);
    }

    @Override
    public void onProgressCancel(String tag)
    {
        // The tag is not checked, because startLatLngPosting is the only place this activity shows
        // a progress dialog.
        cancelPostLatLng();
    }

    protected void startLatLngPosting(final GeoObjectSnapshot newTarget)
    {
        final ProgressDialogFragment progressFragment =
            ProgressDialogFragment.newInstance(
                EditLatLngActivity.this,
                getString(R.string.loading));
        progressFragment.show(getSupportFragmentManager(), "");

        postLatLngFuture = httpExecutor.submit(new Runnable(){
        public final void run(){
        try
        {
            postLatLng(newTarget);

            Intent retData = new Intent();
            retData.putExtra("is_geo_edited", true);
            setResult(RESULT_OK, retData);

            // Success ends the screen; a failure keeps it open so the user can adjust the position
            // and confirm again.
            uiToast.showResourceMessage(R.string.success_edit_geo_object, Toast.LENGTH_SHORT);

            finish();
        }
        catch(InterruptedException ex)
        {
            uiToast.showResourceMessage(R.string.has_been_canceld, Toast.LENGTH_SHORT);
        }

        catch(MaintenanceException mex)
        {
            // Maintenance messages are shown for longer than the other results.
            uiToast.showMessage(mex.message, Toast.LENGTH_LONG);
        }

        catch(MultipartException mx){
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
                // Runs on every path, including a cancel, so the dialog never outlives the task.
                progressFragment.dismissAllowingStateLoss();
            }
            catch(Exception ex)
            {
            }

        }   }});
    }

    /**
     * Builds a camera position with tilt and bearing both 0; a NullPointerException before the map
     * is ready is swallowed and the camera is not moved.
     */
    protected void setMapCamera(double lat, double lng, float zoomValue)
    {
        try
        {
            final LatLng latLng = new LatLng(lat, lng);
            final CameraPosition camPos = new CameraPosition(latLng,
                            zoomValue, 0.0f, 0.0f);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
        catch(NullPointerException ex) { }
    }



    protected boolean isLocationPermissionsGranted()
    {
        final boolean coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        final boolean fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both permissions are required; holding only one returns false.
        return coarseGranted && fineGranted;
    }

}
