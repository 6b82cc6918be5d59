/*
 * Plain stand-in for the Ad Generation SDK's interstitial close button
 * (com.socdm.d.adgeneration.interstitial.templates.layout.CloseButtonLayout): a view.
 */
package com.socdm.d.adgeneration.interstitial.templates.layout;

import android.content.Context;
import android.widget.FrameLayout;

public class CloseButtonLayout extends FrameLayout {
    public CloseButtonLayout(Context context) {
        super(context);
    }
}
