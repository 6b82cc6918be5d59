/*
 * Plain stand-in for the Ad Generation SDK's VAST information icon
 * (com.socdm.d.adgeneration.video.view.VastInformationIconView): an icon view b and an
 * information view c; access$3700 shows or hides a view of it.
 */
package com.socdm.d.adgeneration.video.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class VastInformationIconView extends FrameLayout {
    final View b;
    final View c;

    public VastInformationIconView(Context context) {
        super(context);
        b = new ImageView(context);
        c = new TextView(context);
        c.setVisibility(GONE);
        addView(b);
        addView(c);
    }

    private void setShown(View view, boolean shown) {
        view.setVisibility(shown ? VISIBLE : GONE);
    }

    static void access$3700(VastInformationIconView iconView, View view, boolean shown) {
        iconView.setShown(view, shown);
    }
}
