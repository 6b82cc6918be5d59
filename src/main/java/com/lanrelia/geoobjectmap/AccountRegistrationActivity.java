/*
 * Registration screen that checks the password locally, then posts the email address, password and
 * app and device details to a registration endpoint on a background thread, and maps the JSON
 * reply to dialogs. A single-thread executor runs at most one request at a time; each new
 * submission cancels the previous one, and onDestroy cancels it and shuts the executor down. The
 * worker thread never touches views directly: every dialog change goes through runOnUiThread. On
 * success the activity sets an OK result carrying the email address and finishes once the dialog
 * with the success tag is dismissed.
 */
package com.lanrelia.geoobjectmap;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class AccountRegistrationActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener, TextInputDialog.TextInputListener, AlertMessageDialog.DismissListener, View.OnClickListener {

    protected EditText editText_emailAddress, editText_password;

    protected ExecutorService httpExecutor;
    /**
     * Handle of the latest registration request, kept so that a new click or onDestroy can cancel
     * it.
     */
    protected Future<?> future_registerAccount;
    /**
     * Created once in onCreate and reused for every request; it is added and removed by tag rather
     * than rebuilt each time.
     */
    protected ProgressDialogFragment progressDialog_common;
    protected ToastHelper uiToast;

    /**
     * Does nothing for null, cancelled or finished futures. cancel(true) interrupts a running
     * worker, and the Thread.interrupted checks in registerAccount turn that into the cancelled
     * toast.
     */
    public void cancelFuture(Future<?> future) {
        if (future != null && !future.isCancelled() && !future.isDone()) {
            future.cancel(true);
        }
    }

    /**
     * Posted to the UI thread because it is called from the worker's finally block. Only
     * TAG_PROGRESS_DIALOG__COMMON is handled; any other tag is ignored.
     */
    protected void hideProgressDialog(final String tag) {
        runOnUiThread(new Runnable() { public void run() {
            switch (tag) {
                case TAG_PROGRESS_DIALOG__COMMON:
                    if (progressDialog_common != null) {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // has already saved its state by the time the request ends.
                        getSupportFragmentManager().beginTransaction().remove(progressDialog_common).commitAllowingStateLoss();
                    }
                    break;
            }
        } });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ViewIds.activity_account_registration_Button_registerAccount == id) {
            registerAccount();
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_account_registration);
        // A single thread means registration requests run strictly one after another.
        httpExecutor = Executors.newSingleThreadExecutor();
        progressDialog_common = ProgressDialogFragment.newInstance(this, getString(StringResources.loading));
        // Not cancelable, so the user cannot dismiss it while a request runs, and onProgressCancel
        // has nothing to handle.
        progressDialog_common.setCancelable(false);
        uiToast = new ToastHelper(this);
        editText_emailAddress = (EditText)findViewById(ViewIds.activity_account_registration_EditText_emailAddress);
        editText_password = (EditText)findViewById(ViewIds.activity_account_registration_EditText_password);
        findViewById(ViewIds.activity_account_registration_Button_registerAccount).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel first so a running worker is interrupted; shutdownNow then drops anything still
        // queued.
        cancelFuture(future_registerAccount);
        httpExecutor.shutdownNow();
    }

    @Override
    public void onDismissSimpleDialogFragment(String tag) {
        // Only the success dialog closes the screen. Dismissing an error dialog leaves the user on
        // the form to try again.
        if (TAG_SIMPLE_DIALOG__SUCCESS.equals(tag)) {
            finish();
        }
    }

    /**
     * This and the two text-input callbacks do no work: the progress dialog cannot be cancelled,
     * and this code shows no text input dialog.
     */
    @Override
    public void onProgressCancel(String tag) {
    }

    @Override
    public void onTextInput(String tag, String text, Serializable baggage) {
    }

    @Override
    public void onTextInputCanceled(String tag) {
    }

    protected void registerAccount() {
        final String email = editText_emailAddress.getText().toString();
        final String password = editText_password.getText().toString();
        // Checked on the UI thread before any request is made. For example, a 7-character password
        // is rejected with the message filled in with 8.
        if (password.length() < 8) {
            showErrorDialog(getString(StringResources.password_must_be_at_least_x_characters, String.valueOf(8)));
            return;
        } else if (!password.matches("^[ -~]+$")) {
            showErrorDialog(StringResources.password_contains_invalid_characters);
            return;
        }

        // Drops any earlier request that is still pending or running, so only the latest click's
        // task continues past its interruption checks.
        cancelFuture(future_registerAccount);
        future_registerAccount = httpExecutor.submit(new Runnable() { public void run() {
            Map<String, String> parameters;
            HttpURLConnection connection = null;
            InputStream stream = null;
            String errorCode = null;
            try {
                // Thread.interrupted also clears the flag. Checking here skips the progress dialog
                // and the request for a task cancelled while it was queued.
                if (Thread.interrupted())
                    throw new InterruptedException();
                showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
                parameters = new HashMap<>();
                // If decoding the key or looking up the package info throws, control falls to the
                // generic Exception branch and the unknown-error message.
                parameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
                parameters.put("server_api_version", "1");
                parameters.put("app_identifier", getPackageName());
                parameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
                parameters.put("os_name", "android");
                parameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                parameters.put("device_name", Build.MODEL);
                parameters.put("language", Locale.getDefault().toString());
                parameters.put("email_address", email);
                parameters.put("password", password);
                connection = new MultipartPoster().post(UserApiUrls.getRegisterUserUrl(AccountRegistrationActivity.this), parameters);
                // HttpURLConnection throws an IOException here for HTTP error statuses, which the
                // generic catch reports as an unknown error.
                stream = connection.getInputStream();
                JSONObject responseObj = JsonResponseReader.readJsonObject(stream);
                // A second check after the response is read, so a task cancelled during the
                // network call shows the cancel toast instead of a result dialog.
                if (Thread.interrupted())
                    throw new InterruptedException();
                // getString throws if "status" is missing, which also lands in the generic
                // Exception branch.
                if ("success".equals(responseObj.getString("status"))) {
                    showSimpleDialog(getString(StringResources.dialog_title_of_first_mail_verification), getString(StringResources.dialog_message_of_first_mail_verification, "accounts@mail.example"), TAG_SIMPLE_DIALOG__SUCCESS);
                    Intent intent = new Intent();
                    intent.putExtra("email_address", email);
                    // The result is set here, before the success dialog is dismissed, so the
                    // caller gets the email address when finish runs.
                    setResult(RESULT_OK, intent);
                } else {
                    // Without error_code, errorCode stays null and the chain below ends in the
                    // unknown-error message; invalid_access maps to that same message.
                    if (responseObj.has("error_code")) {
                        errorCode = responseObj.getString("error_code");
                    }
                    if ("server_maintenance".equals(errorCode)) {
                        showErrorDialog(StringResources.system_maintenance_now);
                    } else if ("invalid_access".equals(errorCode)) {
                        showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
                    } else if ("app_update_required".equals(errorCode)) {
                        showErrorDialog(StringResources.please_update_app);
                    } else if ("insufficient_input_parameters".equals(errorCode)) {
                        showErrorDialog(StringResources.insufficient_input_parameters);
                    } else if ("invalid_email_address".equals(errorCode)) {
                        showErrorDialog(StringResources.invalid_mail_address);
                    } else if ("email_address_already_registered".equals(errorCode)) {
                        showErrorDialog(StringResources.mail_address_already_registered);
                    } else {
                        showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
                    }
                }
            } catch (InterruptedException ignored) {
                // Reached when cancelFuture interrupted this task at one of the two checks. The
                // toast is requested from the worker thread.
                uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
            } catch (MultipartPoster.MultipartException ignored) {
                showErrorDialog(StringResources.communication_error);
            } catch (Exception ignored) {
                showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ignored) {
                    }
                }
                hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
            }
        } });
    }

    /**
     * Resolves the string resource on the calling thread, then hands off to the String overload,
     * which moves to the UI thread.
     */
    protected void showErrorDialog(int messageStringResourceId) {
        showErrorDialog(getString(messageStringResourceId));
    }

    protected void showErrorDialog(final String message) {
        runOnUiThread(new Runnable() { public void run() {
            AlertMessageDialog dialog = AlertMessageDialog.newInstance(getString(StringResources.error), message);
            // Each call adds a new dialog under the same tag "error_dialog", which never equals
            // the success tag.
            getSupportFragmentManager().beginTransaction().add(dialog, "error_dialog").commitAllowingStateLoss();
        } });
    }

    protected void showProgressDialog(final String tag) {
        runOnUiThread(new Runnable() { public void run() {
            switch (tag) {
                case TAG_PROGRESS_DIALOG__COMMON:
                    if (progressDialog_common != null) {
                        // Added under the tag passed in. It pairs with the removal in
                        // hideProgressDialog, since the same fragment instance is reused across
                        // requests.
                        getSupportFragmentManager().beginTransaction().add(progressDialog_common, tag).commitAllowingStateLoss();
                    }
                    break;
            }
        } });
    }

    /**
     * onDismissSimpleDialogFragment compares this tag, so passing TAG_SIMPLE_DIALOG__SUCCESS marks
     * the dialog whose dismissal finishes the screen.
     */
    protected void showSimpleDialog(final String title, final String message, final String tag) {
        runOnUiThread(new Runnable() { public void run() {
            AlertMessageDialog dialog = AlertMessageDialog.newInstance(title, message);
            getSupportFragmentManager().beginTransaction().add(dialog, tag).commitAllowingStateLoss();
        } });
    }

    /**
     * These tags are shared by the show and hide methods and by the dismissal callback.
     */
    protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";
    protected static final String TAG_SIMPLE_DIALOG__SUCCESS = "simple_dialog__success";
}
