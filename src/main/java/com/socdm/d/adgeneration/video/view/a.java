/*
 * Runnable that starts the given ADGAnimation on the icon view's b member, then uses a new Handler
 * to post a zero-delay task calling VastInformationIconView.access$3700 with that view, its c
 * member and true.
 */
package com.socdm.d.adgeneration.video.view;

import android.os.Handler;

import com.socdm.d.adgeneration.nativead.icon.ADGAnimation;

class a implements Runnable {

    final VastInformationIconView b;
    final ADGAnimation a;

    a(VastInformationIconView iconView, ADGAnimation animation) {
        this.b = iconView;
        this.a = animation;
    }

    @Override
    public void run() {
        b.b.startAnimation(a);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VastInformationIconView.access$3700(b, b.c, true);
            }
        }, 0);
    }
}
