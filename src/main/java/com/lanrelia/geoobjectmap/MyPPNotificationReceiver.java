/*
 * Subclass of PPNoticeReceiver whose two hooks, noticeDidClick and noticeWillPush, return true for
 * every notice without other handling.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.co.evvetro.ppsdk.notice.PPNotice;
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver;

public class MyPPNotificationReceiver extends PPNoticeReceiver {
    @Override
    public boolean noticeDidClick(@Nullable Context context, @NonNull PPNotice ppNotice) {
        return true;
    }

    @Override
    public boolean noticeWillPush(@Nullable Context context, @NonNull PPNotice ppNotice, @Nullable String s) {
        return true;
    }
}
