/*
 * Stand-in for the Ad Generation SDK's animation type
 * (com.socdm.d.adgeneration.nativead.icon.ADGAnimation): an Android Animation.
 */
package com.socdm.d.adgeneration.nativead.icon;

import android.view.animation.Animation;

public class ADGAnimation extends Animation {
}
