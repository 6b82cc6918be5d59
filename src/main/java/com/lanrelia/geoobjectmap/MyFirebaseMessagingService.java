/*
 * Forwards each Firebase Cloud Messaging callback to the matching static PPNoticeManager method:
 * deleted, received, sent and failed messages. Received messages are passed with the application
 * context.
 */
package com.lanrelia.geoobjectmap;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.evvetro.ppsdk.notice.PPNoticeManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        PPNoticeManager.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PPNoticeManager.onMessageReceived(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onMessageSent(String s) {
        PPNoticeManager.onMessageSent(s);
    }

    @Override
    public void onNewToken(String s) {
        // The new token string is not passed on; PPNoticeManager is only told that a new token
        // exists.
        PPNoticeManager.onNewToken();
    }

    @Override
    public void onSendError(String s, Exception e) {
        PPNoticeManager.onSendError(s, e);
    }
}
