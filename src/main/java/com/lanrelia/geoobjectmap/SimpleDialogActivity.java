/*
 * Shows one AlertDialog built from intent extras: title, message, positive-button label, an Intent
 * to start, and whether to clear notifications. The positive button starts that Intent, may cancel
 * all notifications, then finishes. Cancel, or any other cancel of the dialog, also finishes, so
 * the activity lasts only as long as its dialog. Pause and resume are forwarded to the IronSource
 * SDK.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ironsource.mediationsdk.IronSource;

/**
 * 另开窗口弹出提示对话框
 */
public class SimpleDialogActivity extends Activity
{
    /**
     * Callers put their extras under these keys.
     */
    public static String INTENT_EXTRA_KEY_DIALOG_TITLE = "title";

    public static String INTENT_EXTRA_KEY_DIALOG_MESSAGE = "message";

    public static String INTENT_EXTRA_KEY_DIALOG_BUTTON_TEXT = "button_text";

    public static String INTENT_EXTRA_KEY_INTENT_TO_START = "intent_to_start";

    public static String INTENT_EXTRA_KEY_IS_CLEAR_NOTIFICATIONS = "is_clear_notifications";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retrieve parameters for the intent.
        final Intent intent = getIntent();
        final String title = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_TITLE);
        final String message = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_MESSAGE);
        final String buttonText = intent.getExtras().getString(INTENT_EXTRA_KEY_DIALOG_BUTTON_TEXT);
        // A missing boolean extra reads as false, which leaves notifications alone.
        final boolean isClearNotifications = intent.getExtras().getBoolean(INTENT_EXTRA_KEY_IS_CLEAR_NOTIFICATIONS);
        final Intent intentToStart = intent.getExtras().getParcelable(INTENT_EXTRA_KEY_INTENT_TO_START);

        // Build a dialog to inform the user.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(buttonText, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Any exception from starting the Intent or cancelling notifications is swallowed,
                // e.g. when no activity can handle the Intent. Notifications are only cleared if
                // the start succeeded.
                try
                {
                    startActivity(intentToStart);
                    if (isClearNotifications)
                    {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // cancelAll removes every notification this app has posted.
                        notificationManager.cancelAll();
                    }
                }
                catch (Exception e)
                {
                }
                // The activity finishes whether the start worked or not.
                finish();
            }
        });
        b.setNegativeButton(StringResources.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancelling the dialog triggers the OnCancelListener below, which finishes the
                // activity.
                dialog.cancel();
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // This is the single finish path for the negative button and for any other dialog
                // cancel.
                finish();
            }
        });
        b.show();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // 通常情况下出现在展示新窗口时, 本窗口会暂停.
        super.onPause();
        // Forwards the pause to the IronSource SDK after the platform call.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume()
    {
        // 通常情况下出现在新窗口关闭时, 本窗口会恢复显示
        super.onResume();
        // Forwards the resume to the IronSource SDK after the platform call.
        IronSource.onResume(this);
    }
}
