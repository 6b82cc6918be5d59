/*
 * Robolectric tests cover registration, log-in, password reset and the account information screen
 * against the local account server, started once for the class. Each screen keeps a Future for its
 * background call. await waits for that Future and then idles the main looper, so the dialog or
 * toast that follows the result is shown before it is checked. Dialogs are found by their fragment
 * tag, read and closed by the helpers at the end. The server keeps its accounts for the whole
 * class, so each test uses its own e-mail addresses. registerAndLogIn sets up an account straight
 * through the server API and writes the stored credentials itself.
 */
package com.lanrelia.geoobjectmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.lanrelia.disaster.DisasterMapActivity;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account screens against the local account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Walks from the map menu through the login and registration screens, building each activity
     * from the intent the previous screen started.
     */
    @Test
    public void registerLogInAndRequestPasswordReset() throws Exception {
        DisasterMapActivity map = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.menu_map_login);
        AccountLoginActivity login = Robolectric.buildActivity(AccountLoginActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        click(login, IdResources.activity_login_Button_accountRegistration);
        Intent toRegistration = shadowOf(login).getNextStartedActivity();
        AccountRegistrationActivity registration = Robolectric.buildActivity(AccountRegistrationActivity.class, toRegistration).setup().get();
        type(registration, ViewIds.activity_account_registration_EditText_emailAddress, "ann@example.org");
        type(registration, ViewIds.activity_account_registration_EditText_password, "1234567");
        click(registration, ViewIds.activity_account_registration_Button_registerAccount);
        // The 7-character password is refused before any request: no registration future is made,
        // and the error asks for at least 8 characters.
        idle();
        assertNull(registration.future_registerAccount);
        assertEquals(registration.getString(StringResources.password_must_be_at_least_x_characters, "8"), answer(registration, "error_dialog"));

        type(registration, ViewIds.activity_account_registration_EditText_password, "12345678");
        click(registration, ViewIds.activity_account_registration_Button_registerAccount);
        // Eight characters pass the local check, so the request goes to the server and the test
        // waits for it.
        await(registration.future_registerAccount);
        assertTrue(answer(registration, "simple_dialog__success").contains("accounts@mail.example"));
        assertTrue(registration.isFinishing());
        // Hands the registration screen's result back to the login screen, which fills in the
        // registered address.
        shadowOf(login).receiveResult(toRegistration, shadowOf(registration).getResultCode(), shadowOf(registration).getResultIntent());
        assertEquals("ann@example.org", text(login, IdResources.activity_login_EditText_emailAddress));

        // A wrong password leaves nothing stored.
        type(login, IdResources.activity_login_EditText_password, "87654321");
        click(login, IdResources.activity_login_Button_login);
        await(login.future_login);
        assertEquals(login.getString(StringResources.wrong_email_address_or_password), answer(login, "error_dialog"));
        assertNull(AccountStorage.getAccountCredentials(login));

        click(login, IdResources.activity_login_Button_forgotPassword);
        enter(login, AccountLoginActivity.TAG_TEXT_INPUT_DIALOG__EMAIL_ADDRESS_FOR_PASSWORD_RESET, "ann@example.org");
        await(login.future_passwordReset);
        assertEquals(login.getString(StringResources.dialog_message_password_changing_email_has_been_sent), answer(login, "dialog_password_changing_email_has_been_sent"));

        type(login, IdResources.activity_login_EditText_password, "12345678");
        click(login, IdResources.activity_login_Button_login);
        await(login.future_login);
        // The stored credentials are two strings; the other tests pass them to the server as user
        // id and access token.
        assertEquals(2, AccountStorage.getAccountCredentials(login).length);
        assertEquals(login.getString(StringResources.dialog_title_of_logged_in), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountInformationChangeEmailAndPasswordLogOutAndDelete() throws Exception {
        // The account is made and logged in through the API, so the information screen starts as
        // logged in.
        registerAndLogIn("bob@example.org", "bob-pass-1");
        DisasterMapActivity map = Robolectric.buildActivity(DisasterMapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.menu_map_account_information);
        AccountInformationActivity info = Robolectric.buildActivity(AccountInformationActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // The information screen fetches the account on start; the test waits for that fetch
        // before reading the address.
        await(info.future_getAccountInfo);
        assertEquals("bob@example.org", text(info, ResourceIds.activity_account_information_TextView_emailAddress));

        click(info, ResourceIds.activity_account_information_Button_changeEmailAddress);
        // The address change asks for the password first and the new address second, each in its
        // own text input dialog.
        enter(info, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS, "bob-pass-1");
        enter(info, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE, "robert@example.org");
        await(info.future_changeEmailAddress);
        assertTrue(answer(info, "simple_dialog__successful_sending_of_confirmation_email_to_change_email_address").contains("accounts@mailhost.example"));
        // A fresh fetch shows the new address, as the server has already applied it.
        info.getAccountInfo();
        await(info.future_getAccountInfo);
        assertEquals("robert@example.org", text(info, ResourceIds.activity_account_information_TextView_emailAddress));

        click(info, ResourceIds.activity_account_information_Button_changePassword);
        // The password change needs only a yes; the server then sends a password changing e-mail.
        press(info, AccountInformationActivity.TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD, DialogInterface.BUTTON_POSITIVE);
        await(info.future_changePassword);
        assertEquals(info.getString(StringResources.dialog_message_password_changing_email_has_been_sent), answer(info, "dialog_password_changing_email_has_been_sent"));

        click(info, ResourceIds.activity_account_information_Button_logout);
        await(info.future_logout);
        assertNull(AccountStorage.getAccountCredentials(info));
        assertEquals(info.getString(StringResources.dialog_title_of_logged_out), ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());

        // The changed address logs in with the old password.
        registerAndLogIn("robert@example.org", "bob-pass-1");
        // Built with no intent; the screen reads the stored credentials.
        info = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        await(info.future_getAccountInfo);
        click(info, ResourceIds.activity_account_information_Button_deleteAccount);
        // Deleting takes a yes and then the password.
        press(info, AccountInformationActivity.TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT, DialogInterface.BUTTON_POSITIVE);
        enter(info, AccountInformationActivity.TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT, "bob-pass-1");
        await(info.future_deleteAccount);
        assertNull(AccountStorage.getAccountCredentials(info));
        assertEquals(info.getString(StringResources.dialog_message_account_deleted), answer(info, AccountInformationActivity.TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY));
        assertTrue(info.isFinishing());
        // Logging in to the deleted account gets the server's error code, spelled as the server
        // sends it.
        assertEquals("wrong_emai_address_or_password", api(UserApiUrls.getLoginUrl(info), "email_address", "robert@example.org", "password", "bob-pass-1").getString("error_code"));
    }

    /** Passwords outside printable ASCII and addresses already taken are refused. */
    @Test
    public void registrationRefusesBadPasswordAndTakenAddress() throws Exception {
        registerAndLogIn("cay@example.org", "cay-pass-1");
        AccountRegistrationActivity registration = Robolectric.buildActivity(AccountRegistrationActivity.class).setup().get();
        type(registration, ViewIds.activity_account_registration_EditText_emailAddress, "cay@example.org");
        // Non-ASCII letters are refused locally, so the looper is only idled and no future is
        // awaited.
        type(registration, ViewIds.activity_account_registration_EditText_password, "pässwörd");
        click(registration, ViewIds.activity_account_registration_Button_registerAccount);
        idle();
        assertEquals(registration.getString(StringResources.password_contains_invalid_characters), answer(registration, "error_dialog"));

        // Spaces are accepted by the local check, so the request goes to the server, which refuses
        // the address taken above; the screen stays open.
        type(registration, ViewIds.activity_account_registration_EditText_password, "any pass 2");
        click(registration, ViewIds.activity_account_registration_Button_registerAccount);
        await(registration.future_registerAccount);
        assertEquals(registration.getString(StringResources.mail_address_already_registered), answer(registration, "error_dialog"));
        assertFalse(registration.isFinishing());
    }

    /** A wrong password keeps the account; an expired token and a deleted account end the log-in. */
    @Test
    public void informationScreenEndsInvalidLogIns() throws Exception {
        String[] credentials = registerAndLogIn("dan@example.org", "dan-pass-1");
        AccountInformationActivity info = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        await(info.future_getAccountInfo);
        // Called directly with a wrong password, the delete fails with the wrong password error.
        info.deleteAccount("dan@example.org", "not-his-pass");
        await(info.future_deleteAccount);
        assertEquals(info.getString(StringResources.wrong_password), answer(info, "error_dialog"));
        // The screen then fetches the account again, which still shows the address, so the account
        // is kept.
        await(info.future_getAccountInfo);
        assertEquals("dan@example.org", text(info, ResourceIds.activity_account_information_TextView_emailAddress));

        // The logout goes straight to the server, so the stored token becomes stale while it is
        // still stored.
        assertEquals("success", api(UserApiUrls.getLogoutUrl(info), "user_id", credentials[0], "access_token", credentials[1]).getString("status"));
        // The new screen's fetch is refused, the stored credentials are cleared, and the
        // expiration dialog closes the screen.
        info = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        await(info.future_getAccountInfo);
        assertNull(AccountStorage.getAccountCredentials(info));
        assertEquals(info.getString(StringResources.Logged_out_due_to_expiration), answer(info, AccountInformationActivity.TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY));
        assertTrue(info.isFinishing());

        credentials = registerAndLogIn("dan@example.org", "dan-pass-1");
        // The account is deleted on the server while the app still holds valid-looking
        // credentials.
        assertEquals("success", api(UserApiUrls.getDeleteUserUrl(info), "email_address", "dan@example.org", "password", "dan-pass-1").getString("status"));
        info = Robolectric.buildActivity(AccountInformationActivity.class).setup().get();
        await(info.future_getAccountInfo);
        // Account not found brings up the force-logout dialog; closing it starts a logout, awaited
        // next.
        assertEquals(info.getString(StringResources.account_not_found), answer(info, AccountInformationActivity.TAG_SIMPLE_DIALOG__FORCE_LOGOUT));
        await(info.future_logout);
        assertNull(AccountStorage.getAccountCredentials(info));
        assertTrue(info.isFinishing());
        // The old token no longer works once the account is gone.
        assertEquals("wrong_access_token_or_user_id", api(UserApiUrls.getUserInfoUrl(info), "user_id", credentials[0], "access_token", credentials[1]).getString("error_code"));
    }

    /** Registers (if new) and logs in on the server, and stores the credentials as the login screen does. */
    private static String[] registerAndLogIn(String email, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The reply is ignored, so an address already registered still goes on to the log-in.
        api(UserApiUrls.getRegisterUserUrl(context), "email_address", email, "password", password);
        JSONObject reply = api(UserApiUrls.getLoginUrl(context), "email_address", email, "password", password);
        // Writes the same preference keys that AccountStorage reads; commit writes at once, so the
        // read just below sees them.
        context.getSharedPreferences("map_account_system", Context.MODE_PRIVATE).edit()
                .putString("account_user_id", reply.getString("user_id"))
                .putString("account_access_token", reply.getString("access_token")).commit();
        return AccountStorage.getAccountCredentials(context);
    }

    /**
     * Every call carries the same app fields, then the given name-value pairs, which must come in
     * pairs. A pair with the name of an app field replaces it. The reply body is parsed as one
     * JSON object, and the connection is closed even if reading fails.
     */
    private static JSONObject api(String url, String... fields) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
        form.put("server_api_version", "1");
        form.put("app_identifier", "test");
        form.put("os_name", "android");
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        HttpURLConnection con = new MultipartPoster().post(url, form);
        try (InputStream in = con.getInputStream()) {
            return JsonResponseReader.readJsonObject(in);
        } finally {
            con.disconnect();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with a TimeoutException after 20 seconds, or with an ExecutionException if the task
     * failed. Idling afterwards runs the main-thread work that the result posted.
     */
    private static void await(Future<?> future) throws Exception {
        future.get(20, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Idles after the click, so dialogs or starts posted by the click handler have happened before
     * the next check.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The fragment must already be added under this tag; the caller idles the looper first.
     */
    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(FragmentActivity activity, String tag, int which) {
        dialog(activity, tag).getButton(which).performClick();
        idle();
    }

    /** Returns the message of the dialog with this tag and closes it with its button. */
    private static String answer(FragmentActivity activity, String tag) {
        String message = shadowOf(dialog(activity, tag)).getMessage().toString();
        press(activity, tag, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    /** Types into a TextInputDialog and presses OK. */
    private static void enter(FragmentActivity activity, String tag, String text) {
        findEditText(dialog(activity, tag).getWindow().getDecorView()).setText(text);
        press(activity, tag, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Searches depth first in child order and returns the first EditText, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
