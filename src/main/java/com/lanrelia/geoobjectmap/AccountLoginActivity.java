/*
 * Runs the login screen of a map account system. Login posts the email address and password, plus
 * app and device details, as multipart form data to a user API. On a "success" status it stores
 * the returned user id and access token in private shared preferences and closes the screen. The
 * forgot-password button opens a text-input dialog, and its result triggers a second request
 * asking the server to send a password-reset email. Both requests run on one single-thread
 * executor and keep their Future, so a repeat click or onDestroy can cancel the pending one.
 * Dialogs are added through runOnUiThread because the requests call them from the worker thread.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * The activity is the click listener for all three buttons and also receives progress-dialog and
 * text-input callbacks. onCreate must run before any click, since it creates the executor, the
 * progress dialog and the view references the handlers use.
 */
public class AccountLoginActivity extends FragmentActivity implements Button.OnClickListener, ProgressDialogFragment.ProgressCancelListener, TextInputDialog.TextInputListener {
    /**
     * This string is both the fragment tag and the switch key in showProgressDialog and
     * hideProgressDialog; only this value is handled there, and any other tag does nothing.
     */
    protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";
    /**
     * onTextInput matches the returned instanceId against this tag, so the dialog must be added
     * under exactly this string.
     */
    protected static final String TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET = "text_input_dialog__email_address_for_password_reset";
    /**
     * With a single thread, a login and a reset submitted close together run one after the other
     * instead of at once.
     */
    protected ExecutorService httpExecutor;
    /**
     * Kept so that the next login click, or onDestroy, can cancel a request that is still pending.
     */
    protected Future<?> future_login;
    protected Future<?> future_passwordReset;
    protected EditText editText_emailAddress;
    protected EditText editText_password;
    /**
     * Created once in onCreate and reused for every request; the same instance is added and
     * removed.
     */
    protected ProgressDialogFragment progressDialog_common;
    protected ToastHelper uiToast;

    /**
     * Only a task that is still pending or running is cancelled; a null, finished or already
     * cancelled future is left alone. cancel(true) interrupts the worker, and the tasks check for
     * that with Thread.interrupted().
     */
    public void cancelFuture (Future<?> future) {
        if (future != null && !future.isCancelled() && !future.isDone ()) {
            future.cancel(true);
        }
    }

    /**
     * Posted to the UI thread because the workers call this from their finally blocks.
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state.
     */
    protected void hideProgressDialog (final String tag) {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                switch (tag) {
                    case TAG_PROGRESS_DIALOG__COMMON: {
                        if (progressDialog_common != null) {
                            getSupportFragmentManager().beginTransaction().remove(progressDialog_common).commitAllowingStateLoss();
                        }
                        break;
                    }
                }
            }
        });
    }

    protected void login () {
        // Both fields are read when login is called, so the worker gets plain strings captured at
        // click time and never reads the views itself.
        final String emailAddress = editText_emailAddress.getText().toString();
        final String password = editText_password.getText().toString();

        // Cancels the earlier login first; because the executor has one thread, the new task runs
        // only after the interrupted one returns.
        cancelFuture(future_login);

        future_login = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                InputStream inputStream = null;
                try {
                    // If the thread is already interrupted, the task skips all network work and
                    // goes straight to the cancelled toast.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // The finally block always schedules the matching hide, whether the request
                    // succeeds, fails or is cancelled.
                    showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

                    // The first eight entries describe the app and device, and resetPassword
                    // builds the same eight.
                    Map<String, String> formData = new HashMap<>();

                    formData.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
                    formData.put("server_api_version", "1");
                    formData.put("app_identifier", getPackageName());
                    // getPackageInfo can throw NameNotFoundException, which reaches the generic
                    // catch and shows the unknown-error dialog.
                    formData.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
                    formData.put("os_name", "android");
                    formData.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                    formData.put("device_name", Build.MODEL);
                    // Locale.toString gives forms such as "en_US".
                    formData.put("language", Locale.getDefault().toString());
                    formData.put("email_address", emailAddress);
                    formData.put("password", password);

                    String url = UserApiUrls.getLoginUrl(AccountLoginActivity.this);

                    MultipartPoster client = new MultipartPoster();
                    // Failures inside MultipartPoster arrive as MultipartException and are shown
                    // as a communication error.
                    con = client.post(url, formData);
                    inputStream = con.getInputStream();
                    JSONObject response = JsonResponseReader.readJsonObject(inputStream);

                    // A second check after the network round trip, so a login cancelled while
                    // waiting neither saves credentials nor shows a result.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    // getString throws JSONException when "status" is missing, which ends in the
                    // generic unknown-error dialog.
                    String apiStatus = response.getString("status");
                    if ("success".equals(apiStatus)) {
                        String userId = response.getString("user_id");
                        String accessToken = response.getString("access_token");

                        SharedPreferences sharedPrefs = getSharedPreferences("map_account_system", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                        sharedPrefsEditor.putString("account_user_id", userId);
                        sharedPrefsEditor.putString("account_access_token", accessToken);
                        // commit() writes synchronously on this worker thread, so both values are
                        // stored before finish() closes the screen.
                        sharedPrefsEditor.commit();

                        uiToast.showResourceMessage(StringResources.dialog_title_of_logged_in, Toast.LENGTH_LONG);
                        finish();
                    }
                    else {
                        // error_code is optional. When it is absent the value stays null, and
                        // every "literal".equals(null) test below is false, so the default message
                        // is chosen.
                        String apiErrorCode = null;
                        if (response.has("error_code")) {
                            apiErrorCode = response.getString("error_code");
                        }

                        int errorMessageStringId;

                        // For example, {"status":"fail","error_code":"account_not_confirmed"}
                        // selects account_not_confirmed, while an unlisted code falls through to
                        // the default.
                        if ("server_maintenance".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.system_maintenance_now;
                        }
                        else if ("invalid_access".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.unknown_error_occurred_please_check_update;
                        }
                        else if ("app_update_required".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.please_update_app;
                        }
                        else if ("insufficient_input_parameters".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.insufficient_input_parameters;
                        }
                        else if ("invalid_email_address".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.invalid_mail_address;
                        }
                        else if ("wrong_emai_address_or_password".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.wrong_email_address_or_password;
                        }
                        else if ("account_not_confirmed".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.account_not_confirmed;
                        }
                        else {  // default
                            errorMessageStringId = StringResources.unknown_error_occurred_please_check_update;
                        }

                        showErrorDialog(errorMessageStringId);
                    }
                }
                catch (InterruptedException e) {
                    // A cancellation shows a short toast instead of an error dialog.
                    uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
                }
                catch (MultipartPoster.MultipartException e) {
                    showErrorDialog(StringResources.communication_error);
                }
                catch (Exception e) {
                    // This catches JSON errors, missing fields and package lookup failures, all
                    // shown under one generic message.
                    showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
                }
                finally {
                    // The stream is closed before disconnecting, and close failures are swallowed
                    // so the progress dialog is still hidden.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (Exception e) {}
                    }
                    if (con != null) {
                        try {
                            con.disconnect();
                        }
                        catch (Exception e) {}
                    }
                    hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
                }
            }
        });
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked: any returning activity that sets an
        // "email_address" extra prefills the field.
        if (data != null && data.hasExtra("email_address")) {
            final String emailAddress = data.getStringExtra("email_address");
            editText_emailAddress.setText(emailAddress);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick (View v) {
        int viewId = v.getId();

        if (IdResources.activity_login_Button_login == viewId) {
            login();
        }
        else if (IdResources.activity_login_Button_accountRegistration == viewId) {
            Intent intent = new Intent(this, AccountRegistrationActivity.class);
            // The registration screen can send an email address back through onActivityResult,
            // which prefills the login field.
            startActivityForResult(intent, 101);
        }
        else if (IdResources.activity_login_Button_forgotPassword == viewId) {
            // No request is made here; the reset starts only when the dialog reports its text
            // through onTextInput under this tag.
            TextInputDialog textInputDialog = TextInputDialog.newInstance(getString(StringResources.dialog_title_input_email_address_to_reset_password));
            getSupportFragmentManager().beginTransaction().add(textInputDialog, TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.activity_login);

        httpExecutor = Executors.newSingleThreadExecutor ();
        progressDialog_common = ProgressDialogFragment.newInstance(this, getString(StringResources.loading));
        // Not cancelable, so the dialog stays until hideProgressDialog removes it.
        progressDialog_common.setCancelable(false);
        uiToast = new ToastHelper(this);
        editText_emailAddress = findViewById(IdResources.activity_login_EditText_emailAddress);
        editText_password = findViewById(IdResources.activity_login_EditText_password);

        Button button_login = findViewById(IdResources.activity_login_Button_login);
        Button button_accountRegistration = findViewById(IdResources.activity_login_Button_accountRegistration);
        Button button_forgotPassword = findViewById(IdResources.activity_login_Button_forgotPassword);

        button_login.setOnClickListener(this);
        button_accountRegistration.setOnClickListener(this);
        button_forgotPassword.setOnClickListener(this);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Interrupts any running requests; shutdownNow then discards queued tasks that have not
        // started.
        cancelFuture(future_login);
        cancelFuture(future_passwordReset);
        httpExecutor.shutdownNow();
    }

    @Override
    public void onProgressCancel (String instanceId) {

    }

    @Override
    public void onTextInput(String instanceId, String inputText, Serializable userData) {
        // Dispatches on the tag the dialog was added with and ignores any other id. The text is
        // sent without a local check, so an empty or malformed address comes back as a server
        // error_code.
        switch (instanceId) {
            case TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET: {
                resetPassword(inputText);
                break;
            }
        }
    }

    @Override
    public void onTextInputCanceled(String instanceId) {

    }

    /**
     * Follows the same flow as login, with a different URL and no password field; success shows a
     * notice dialog instead of storing anything.
     */
    protected void resetPassword (final String emailAddress) {
        // A pending reset is cancelled before the new one is queued behind any running task.
        cancelFuture(future_passwordReset);

        future_passwordReset = httpExecutor.submit(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                InputStream inputStream = null;
                try {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

                    Map<String, String> formData = new HashMap<>();

                    formData.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
                    formData.put("server_api_version", "1");
                    formData.put("app_identifier", getPackageName());
                    formData.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
                    formData.put("os_name", "android");
                    formData.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
                    formData.put("device_name", Build.MODEL);
                    formData.put("language", Locale.getDefault().toString());
                    formData.put("email_address", emailAddress);

                    String url = UserApiUrls.getResetPasswordUrl(AccountLoginActivity.this);

                    MultipartPoster client = new MultipartPoster();
                    con = client.post(url, formData);
                    inputStream = con.getInputStream();
                    JSONObject response = JsonResponseReader.readJsonObject(inputStream);

                    // Checked again after the response, so a cancelled reset shows no success or
                    // error dialog.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                    String apiStatus = response.getString("status");
                    if ("success".equals(apiStatus)) {
                        // Uses its own tag, separate from "error_dialog", and passes a custom
                        // title instead of the generic error title.
                        showSimpleDialog(getString(StringResources.dialog_title_password_changing_email_has_been_sent), getString(StringResources.dialog_message_password_changing_email_has_been_sent), "dialog_password_changing_email_has_been_sent");
                    }
                    else {
                        String apiErrorCode = null;
                        if (response.has("error_code")) {
                            apiErrorCode = response.getString("error_code");
                        }

                        int errorMessageStringId;

                        if ("server_maintenance".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.system_maintenance_now;
                        }
                        else if ("invalid_access".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.unknown_error_occurred_please_check_update;
                        }
                        else if ("app_update_required".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.please_update_app;
                        }
                        else if ("insufficient_input_parameters".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.insufficient_input_parameters;
                        }
                        else if ("invalid_email_address".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.invalid_mail_address;
                        }
                        else if ("email_address_not_registered".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.email_address_not_registered;
                        }
                        else if ("account_not_confirmed".equals(apiErrorCode)) {
                            errorMessageStringId = StringResources.account_not_confirmed;
                        }
                        else {  // default
                            errorMessageStringId = StringResources.unknown_error_occurred_please_check_update;
                        }

                        showErrorDialog(errorMessageStringId);
                    }
                }
                catch (InterruptedException e) {
                    uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
                }
                catch (MultipartPoster.MultipartException e) {
                    showErrorDialog(StringResources.communication_error);
                }
                catch (Exception e) {
                    showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (Exception e) {}
                    }
                    if (con != null) {
                        try {
                            con.disconnect();
                        }
                        catch (Exception e) {}
                    }
                    hideProgressDialog(TAG_PROGRESS_DIALOG__COMMON);
                }
            }
        });
    }

    protected void showErrorDialog (int dialogMessageStringId) {
        // Converts the string resource id to text, then hands it to the String overload, which
        // adds the dialog on the UI thread.
        showErrorDialog(getString (dialogMessageStringId));
    }

    protected void showErrorDialog (final String dialogMessage) {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                // The title is always the generic error string. Each call adds a new fragment
                // under the fixed tag "error_dialog".
                AlertMessageDialog errorDialog = AlertMessageDialog.newInstance(getString(StringResources.error), dialogMessage);
                getSupportFragmentManager().beginTransaction().add(errorDialog, "error_dialog").commitAllowingStateLoss();
            }
        });
    }

    protected void showProgressDialog (final String tag) {
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                switch (tag) {
                    case TAG_PROGRESS_DIALOG__COMMON: {
                        if (progressDialog_common != null) {
                            // Adds the shared instance created in onCreate under the given tag,
                            // which hideProgressDialog later removes by reference.
                            getSupportFragmentManager().beginTransaction().add(progressDialog_common, tag).commitAllowingStateLoss();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * AlertMessageDialog is reused here with a caller-supplied title, so it also serves for
     * non-error notices.
     */
    protected void showSimpleDialog (final String title, final String message, final String tag) {
        // Posted to the UI thread because resetPassword calls this from its worker.
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                AlertMessageDialog simpleDialog = AlertMessageDialog.newInstance(title, message);
                getSupportFragmentManager().beginTransaction().add(simpleDialog, tag).commitAllowingStateLoss();
            }
        });
    }
}
