/*
 * An activity with no UI of its own: on creation it passes its launching intent to
 * PPNoticeManager.onNoticeClick, then finishes immediately.
 */
package com.lanrelia.geoobjectmap;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.evvetro.ppsdk.notice.PPNoticeManager;

public class MyPPPushNotificationClickActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PPNoticeManager.onNoticeClick(intent);
        finish();
    }
}
