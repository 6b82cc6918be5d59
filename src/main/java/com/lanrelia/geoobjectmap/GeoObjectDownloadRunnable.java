/*
 * Downloads the single geo object described by postList on a worker thread, then posts a
 * GeoObjectFoundRunnable so the UI thread can move the map to it. Each failure type maps to its
 * own toast, and the progress dialog passed in is dismissed in every outcome.
 */
package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

class GeoObjectDownloadRunnable implements Runnable {

    GeoMapActivity activity;
    List postList;
    boolean showInfo;
    ProgressDialogFragment progressDialog;

    GeoObjectDownloadRunnable(GeoMapActivity activity, List postList, boolean showInfo, ProgressDialogFragment progressDialog) {
        this.activity = activity;
        this.postList = postList;
        this.showInfo = showInfo;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            GeoObject geoObject = activity.downloadJustOneGeoObject(postList);
            // Thread.interrupted() reads and clears the flag, so a cancel that arrives during the
            // blocking download is treated like one thrown from it and no result is posted.
            if (Thread.interrupted()) throw new InterruptedException();
            activity.runOnUiThread(new GeoObjectFoundRunnable(this, geoObject));
        } catch (InterruptedException e) {
            activity.uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
        } catch (MultipartPoster.MultipartException e) {
            activity.uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
        } catch (AppExceptions.NetworkException e) {
            // Only the "geo_object_not_found" error code gets the specific message; any other code
            // falls back to the generic error.
            if ("geo_object_not_found".equals(e.errorCode)) {
                activity.uiToast.showResourceMessage(StringResources.that_geo_object_not_found, Toast.LENGTH_SHORT);
            } else {
                activity.uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            activity.uiToast.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
        } finally {
            // Being in finally, the dialog closes after success, cancel and every error.
            progressDialog.dismissAllowingStateLoss();
        }
    }
}
