/*
 * Plain stand-in for the Ad Generation SDK's banner view (com.socdm.d.adgeneration.ADG), which no
 * registry serves: an empty view in which no ad ever fills. start() reports NO_AD to the listener
 * on the main looper; pause() drops a report not yet made.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.amazon.device.ads.DTBAdResponse;
import com.socdm.d.adgeneration.utils.LogUtils;

public class ADG extends FrameLayout {
    public enum AdFrameSize { SP, RECT }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            LogUtils.d("no ad for location " + locationId + " (" + adFrameSize + ")");
            if (listener != null) {
                listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD);
            }
        }
    };
    private String locationId;
    private AdFrameSize adFrameSize = AdFrameSize.SP;
    private ADGListener listener;

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize adFrameSize) {
        this.adFrameSize = adFrameSize;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    /** A header bid changes nothing here: no ad fills either way. */
    public void addHeaderBiddingParamsWithAmznAdResponse(DTBAdResponse response) {
    }

    public void start() {
        handler.removeCallbacks(noFill);
        handler.post(noFill);
    }

    public void pause() {
        handler.removeCallbacks(noFill);
    }
}
