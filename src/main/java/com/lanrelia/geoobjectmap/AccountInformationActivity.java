/*
 * Shows the signed-in account's email address and lets the user log out, request an email-address
 * change, request a password-change email, or delete the account, each through a POST to a user
 * API. Button clicks in onClick open confirmation or text-input dialogs, and their callbacks
 * (onYesNoDialogYes, onTextInput) call the request methods; onStart calls getAccountInfo to fill
 * the screen. Every request method builds the same app and device parameters, submits a Runnable
 * to the single-thread httpExecutor, reads a JSON reply, and maps its status and error_code to a
 * dialog, a toast or finish(). Results reach the views through runOnUiThread helpers. The tag
 * given to showSimpleDialog decides, in onDismissSimpleDialogFragment, whether dismissing the
 * dialog finishes the activity or logs out.
 */
package com.lanrelia.geoobjectmap;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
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
 * Listens to its own buttons and to every dialog it opens. Each dialog reports back with the tag
 * it was added under, and the callbacks branch on that tag, so a tag string has to be the same
 * where a dialog is added and where its callback checks it.
 */
public class AccountInformationActivity extends FragmentActivity implements ProgressDialogFragment.OnProgressCancelListener, TextInputDialog.TextInputListener,
        AlertMessageDialog.DismissListener, YesNoDialogFragment.YesNoDialogListener, View.OnClickListener {
	/**
	 * Created in onCreate with a single worker thread, so requests run one at a time in submit
	 * order, and a request submitted while another runs waits in the queue. Shut down in
	 * onDestroy.
	 */
	protected ExecutorService httpExecutor;
	protected ToastHelper uiToast;
	/**
	 * One fragment instance, created in onCreate and made non-cancelable. showProgressDialog adds
	 * it and hideProgressDialog removes it for every request.
	 */
	protected ProgressDialogFragment progressDialog_common;
	protected TextView textView_emailAddress, textView_password;

	/**
	 * One handle per kind of request. A new request of a kind first cancels the earlier one of
	 * that kind through cancelFuture, and onDestroy cancels all five.
	 */
	protected Future<?> future_getAccountInfo, future_logout, future_changeEmailAddress, future_changePassword, future_deleteAccount;

	/**
	 * Written only on the UI thread when getAccountInfo succeeds and null until then. The change
	 * and delete methods check it and refetch the account when it is empty.
	 */
	protected String currentEmailAddress;

	/**
	 * cancel(true) interrupts the worker if the task is running, and the Thread.interrupted checks
	 * inside each Runnable turn that into the cancel toast. A task still in the queue is cancelled
	 * before it runs. A null, finished or already-cancelled future is left alone.
	 */
	public void cancelFuture(Future<?> future) {
		if (future != null && !future.isCancelled() && !future.isDone()) {
			future.cancel(true);
		}
	}

	/**
	 * Asks the server to move the account to new_email_address. Success only means a confirmation
	 * email was sent, so currentEmailAddress and the view are not updated here. Called from
	 * onTextInput with currentEmailAddress and the password entered in the first text dialog.
	 */
	protected void changeEmailAddress(final String current_email_address, final String login_password, final String new_email_address) {
		// An empty address means the account info has not loaded or was lost. The request is
		// skipped, an error shows, and getAccountInfo reloads the address.
		if (TextUtils.isEmpty(current_email_address)) {
			showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
			getAccountInfo();
			return;
		}

		if (TextUtils.isEmpty(new_email_address)) {
			showErrorDialog(StringResources.insufficient_input_parameters);
			return;
		}

		// With a single-thread executor, cancelling first keeps an earlier change request from
		// running after this one is queued.
		cancelFuture(future_changeEmailAddress);
		future_changeEmailAddress = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					// Checked before any UI or network work, so a task cancelled while queued or
					// just starting ends with the cancel toast. Thread.interrupted also clears the
					// interrupt flag.
					if (Thread.interrupted()) throw new InterruptedException();

					// Posted to the UI thread, so the dialog can appear slightly after the request
					// starts. The finally block removes it on every outcome.
					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					// Parameters shared by every request in this class: the API key, server API
					// version 1, package name, app version name, OS name and SDK level, device
					// model and locale (for example en_US).
					Map<String, String> requestParameters = new HashMap<String, String>();
					requestParameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
					requestParameters.put("server_api_version", "1");
					requestParameters.put("app_identifier", getPackageName());
					requestParameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					requestParameters.put("os_name", "android");
					requestParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					requestParameters.put("device_name", Build.MODEL);
					requestParameters.put("language", Locale.getDefault().toString());

					// Request-specific fields: the current address plus the password identify the
					// account, and new_email_address is the target.
					requestParameters.put("email_address", current_email_address);
					requestParameters.put("password", login_password);
					requestParameters.put("new_email_address", new_email_address);

					String requestUrl = UserApiUrls.getChangeEmailUrl(AccountInformationActivity.this);
					MultipartPoster apiClient = new MultipartPoster();
					connection = apiClient.post(requestUrl, requestParameters);
					// HttpURLConnection.getInputStream throws an IOException for an HTTP error
					// status. That lands in the generic catch and shows the unknown-error message.
					inputStream = connection.getInputStream();
					JSONObject responseJsonObject = JsonResponseReader.readJsonObject(inputStream);

					// Second check after the blocking request. If cancel(true) arrived while
					// waiting, the reply is dropped and only the cancel toast shows.
					if (Thread.interrupted()) throw new InterruptedException();

					// A reply without a status key makes getString throw a JSONException, which
					// the generic catch handles.
					if ("success".equals(responseJsonObject.getString("status"))) {
						String title_dialog = getString(StringResources.dialog_title_email_address_changing_email_has_been_sent);
						String message_dialog = getString(StringResources.dialog_message_email_address_changing_email_has_been_sent, "accounts@mailhost.example");

						showSimpleDialog(title_dialog, message_dialog, "simple_dialog__successful_sending_of_confirmation_email_to_change_email_address");
					} else {
						// error_code is optional. When it is missing, errorCode stays null,
						// matches no branch, and the final else shows the generic message.
						String errorCode = null;
						if (responseJsonObject.has("error_code")) {
							errorCode = responseJsonObject.getString("error_code");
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
						} else if ("wrong_emai_address_or_password".equals(errorCode)) {
							showErrorDialog(StringResources.wrong_password);
							getAccountInfo();
						} else if ("email_address_already_registered".equals(errorCode)) {
							showErrorDialog(StringResources.mail_address_already_registered);
						} else if ("account_not_confirmed".equals(errorCode)) {
							showErrorDialog(StringResources.account_not_confirmed);
						} else {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						}
					}
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
				} catch (MultipartPoster.MultipartException e) {
					showErrorDialog(StringResources.communication_error);
				} catch (Exception e) {
					showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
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
			}
		});
	}

	/**
	 * Sends only the stored address to the reset URL. Success means a password-change email was
	 * sent; the password is not changed here. Reached from the yes/no confirmation in
	 * onYesNoDialogYes.
	 */
	protected void changePassword() {
		final String current_email_address = currentEmailAddress;

		// Read once into a final local so the Runnable uses the value seen at submit time, even if
		// getAccountInfo later replaces currentEmailAddress.
		if (TextUtils.isEmpty(current_email_address)) {
			showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
			getAccountInfo();
			return;
		}

		cancelFuture(future_changePassword);
		future_changePassword = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					if (Thread.interrupted()) throw new InterruptedException();

					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					Map<String, String> requestParameters = new HashMap<String, String>();
					requestParameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
					requestParameters.put("server_api_version", "1");
					requestParameters.put("app_identifier", getPackageName());
					requestParameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					requestParameters.put("os_name", "android");
					requestParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					requestParameters.put("device_name", Build.MODEL);
					requestParameters.put("language", Locale.getDefault().toString());

					requestParameters.put("email_address", current_email_address);

					String requestUrl = UserApiUrls.getResetPasswordUrl(AccountInformationActivity.this);
					MultipartPoster apiClient = new MultipartPoster();
					connection = apiClient.post(requestUrl, requestParameters);
					inputStream = connection.getInputStream();
					JSONObject responseJsonObject = JsonResponseReader.readJsonObject(inputStream);

					if (Thread.interrupted()) throw new InterruptedException();

					if ("success".equals(responseJsonObject.getString("status"))) {
						String title_dialog = getString(StringResources.dialog_title_password_changing_email_has_been_sent);
						String message_dialog = getString(StringResources.dialog_message_password_changing_email_has_been_sent);

						showSimpleDialog(title_dialog, message_dialog, "dialog_password_changing_email_has_been_sent");
					} else {
						String errorCode = null;
						if (responseJsonObject.has("error_code")) {
							errorCode = responseJsonObject.getString("error_code");
						}

						if ("server_maintenance".equals(errorCode)) {
							showErrorDialog(StringResources.system_maintenance_now);
						} else if ("invalid_access".equals(errorCode)) {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						} else if ("app_update_required".equals(errorCode)) {
							showErrorDialog(StringResources.please_update_app);
						} else if ("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(StringResources.invalid_login_state_please_login_again);
						} else if ("invalid_email_address".equals(errorCode)) {
							showErrorDialog(StringResources.invalid_login_state_please_login_again);
						} else if ("email_address_not_registered".equals(errorCode)) {
							showErrorDialog(StringResources.invalid_login_state_please_login_again);
						} else if ("account_not_confirmed".equals(errorCode)) {
							showErrorDialog(StringResources.account_not_confirmed);
						} else {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						}
					}
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
				} catch (MultipartPoster.MultipartException e) {
					showErrorDialog(StringResources.communication_error);
				} catch (Exception e) {
					showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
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
			}
		});
	}

	/**
	 * Sends the stored address and the password typed after confirming. Called from onTextInput
	 * once the delete flow's password dialog returns.
	 */
	protected void deleteAccount(final String current_email_address, final String login_password) {
		if (TextUtils.isEmpty(current_email_address)) {
			showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
			getAccountInfo();
			return;
		}

		cancelFuture(future_deleteAccount);
		future_deleteAccount = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					if (Thread.interrupted()) throw new InterruptedException();

					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					Map<String, String> requestParameters = new HashMap<String, String>();
					requestParameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
					requestParameters.put("server_api_version", "1");
					requestParameters.put("app_identifier", getPackageName());
					requestParameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					requestParameters.put("os_name", "android");
					requestParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					requestParameters.put("device_name", Build.MODEL);
					requestParameters.put("language", Locale.getDefault().toString());

					requestParameters.put("email_address", current_email_address);
					requestParameters.put("password", login_password);

					String requestUrl = UserApiUrls.getDeleteUserUrl(AccountInformationActivity.this);
					MultipartPoster apiClient = new MultipartPoster();
					connection = apiClient.post(requestUrl, requestParameters);
					inputStream = connection.getInputStream();
					JSONObject responseJsonObject = JsonResponseReader.readJsonObject(inputStream);

					if (Thread.interrupted()) throw new InterruptedException();

					if ("success".equals(responseJsonObject.getString("status"))) {
						// The local account is cleared before the dialog shows. The stored login
						// is therefore gone even if the dialog is never dismissed; dismissing it
						// finishes the activity through its tag.
						AccountStorage.clearAccount(AccountInformationActivity.this);

						String title_dialog = getString(StringResources.dialog_title_account_deleted);
						String message_dialog = getString(StringResources.dialog_message_account_deleted);
						showSimpleDialog(title_dialog, message_dialog, "simple_dialog__finish_this_activity");
					} else {
						String errorCode = null;
						if (responseJsonObject.has("error_code")) {
							errorCode = responseJsonObject.getString("error_code");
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
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
							getAccountInfo();
						} else if ("wrong_emai_address_or_password".equals(errorCode)) {
							showErrorDialog(StringResources.wrong_password);
							getAccountInfo();
						} else {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						}
					}
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
				} catch (MultipartPoster.MultipartException e) {
					showErrorDialog(StringResources.communication_error);
				} catch (Exception e) {
					showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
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
			}
		});
	}

	/**
	 * Loads the signed-in user's details with the stored user id and access token and shows the
	 * email address. Called from onStart and as a recovery step by the other request methods when
	 * the stored address is missing or rejected.
	 */
	protected void getAccountInfo() {
		String[] accountCredentials = AccountStorage.getAccountCredentials(AccountInformationActivity.this);

		// The credentials array needs at least two entries: index 0 is the user id and index 1 is
		// the access token. A null or shorter array clears the stored account and shows a dialog
		// whose tag finishes the activity when dismissed.
		boolean hasUid = accountCredentials != null && accountCredentials.length >= 2;

		if (!hasUid) {
			AccountStorage.clearAccount(AccountInformationActivity.this);

			String title_dialog = getString(StringResources.error);
			String message_dialog = getString(StringResources.invalid_login_state_please_login_again);

			showSimpleDialog(title_dialog, message_dialog, "simple_dialog__finish_this_activity");
			return;
		}

		final String user_id = accountCredentials[0];
		final String access_token = accountCredentials[1];

		cancelFuture(future_getAccountInfo);
		future_getAccountInfo = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					if (Thread.interrupted()) throw new InterruptedException();

					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					Map<String, String> requestParameters = new HashMap<String, String>();
					requestParameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
					requestParameters.put("server_api_version", "1");
					requestParameters.put("app_identifier", getPackageName());
					requestParameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					requestParameters.put("os_name", "android");
					requestParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					requestParameters.put("device_name", Build.MODEL);
					requestParameters.put("language", Locale.getDefault().toString());

					requestParameters.put("user_id", user_id);
					requestParameters.put("access_token", access_token);

					String requestUrl = UserApiUrls.getUserInfoUrl(AccountInformationActivity.this);
					MultipartPoster apiClient = new MultipartPoster();
					connection = apiClient.post(requestUrl, requestParameters);
					inputStream = connection.getInputStream();
					JSONObject responseJsonObject = JsonResponseReader.readJsonObject(inputStream);

					if (Thread.interrupted()) throw new InterruptedException();

					if ("success".equals(responseJsonObject.getString("status"))) {
						JSONObject userInformationSetJsonObject = responseJsonObject.getJSONObject("user_information_set");
						final String email_address = userInformationSetJsonObject.getString("email_address");

						// The field and views are written only on the UI thread. The password is
						// never shown; a fixed mask replaces the "..." placeholder set in
						// onCreate.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentEmailAddress = email_address;
								textView_emailAddress.setText(currentEmailAddress);
								textView_password.setText("******************");
							}
						});
					} else {
						String errorCode = null;
						if (responseJsonObject.has("error_code")) {
							errorCode = responseJsonObject.getString("error_code");
						}

						if ("server_maintenance".equals(errorCode)) {
							showErrorDialog(StringResources.system_maintenance_now);
						} else if ("invalid_access".equals(errorCode)) {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						} else if ("app_update_required".equals(errorCode)) {
							showErrorDialog(StringResources.please_update_app);
						} else if ("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(StringResources.insufficient_input_parameters);
						} else if ("wrong_access_token_or_user_id".equals(errorCode)) {
							// A rejected token means the session has expired. The local account is
							// cleared and dismissing the dialog finishes the activity.
							AccountStorage.clearAccount(AccountInformationActivity.this);

							String title_dialog = getString(StringResources.error);
							String message_dialog = getString(StringResources.Logged_out_due_to_expiration);

							showSimpleDialog(title_dialog, message_dialog, "simple_dialog__finish_this_activity");
						} else if ("account_not_found".equals(errorCode)) {
							String title_dialog = getString(StringResources.error);
							String message_dialog = getString(StringResources.account_not_found);

							// The force-logout tag makes onDismissSimpleDialogFragment call
							// logout(), which sends a logout request with the stored credentials,
							// or clears locally and finishes if none are stored.
							showSimpleDialog(title_dialog, message_dialog, "simple_dialog__force_logout");
						} else if ("account_not_confirmed".equals(errorCode)) {
							showErrorDialog(StringResources.account_not_confirmed);
						} else {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						}
					}
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
				} catch (MultipartPoster.MultipartException e) {
					showErrorDialog(StringResources.communication_error);
				} catch (Exception e) {
					showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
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
			}
		});
	}

	/**
	 * Removes the shared progress fragment on the UI thread; an unknown tag does nothing.
	 * commitAllowingStateLoss lets this commit even when the request ends after the activity's
	 * state was saved.
	 */
	protected void hideProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (tag) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if (progressDialog_common != null) {
							getSupportFragmentManager().beginTransaction().remove(progressDialog_common).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	/**
	 * Ends the session on the server and locally. With no usable credentials, no request is sent:
	 * the account is cleared, the logged-out toast shows and the activity finishes at once.
	 */
	protected void logout() {
		String[] accountCredentials = AccountStorage.getAccountCredentials(AccountInformationActivity.this);

		boolean hasUid = accountCredentials != null && accountCredentials.length >= 2;

		if (!hasUid) {
			AccountStorage.clearAccount(AccountInformationActivity.this);

			uiToast.showResourceMessage(StringResources.dialog_title_of_logged_out, Toast.LENGTH_SHORT);
			finish();
			return;
		}

		final String user_id = accountCredentials[0];
		final String access_token = accountCredentials[1];

		cancelFuture(future_logout);
		future_logout = httpExecutor.submit(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					if (Thread.interrupted()) throw new InterruptedException();

					showProgressDialog(TAG_PROGRESS_DIALOG__COMMON);

					Map<String, String> requestParameters = new HashMap<String, String>();
					requestParameters.put("app_api_key", new String(ApiKeyHolder.keyBytes, "UTF-8"));
					requestParameters.put("server_api_version", "1");
					requestParameters.put("app_identifier", getPackageName());
					requestParameters.put("app_version", getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
					requestParameters.put("os_name", "android");
					requestParameters.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
					requestParameters.put("device_name", Build.MODEL);
					requestParameters.put("language", Locale.getDefault().toString());

					requestParameters.put("user_id", user_id);
					requestParameters.put("access_token", access_token);

					String requestUrl = UserApiUrls.getLogoutUrl(AccountInformationActivity.this);
					MultipartPoster apiClient = new MultipartPoster();
					connection = apiClient.post(requestUrl, requestParameters);
					inputStream = connection.getInputStream();
					JSONObject responseJsonObject = JsonResponseReader.readJsonObject(inputStream);

					if (Thread.interrupted()) throw new InterruptedException();

					// Only after the server confirms is the local account cleared and the activity
					// finished. On other errors the user stays logged in on this screen.
					if ("success".equals(responseJsonObject.getString("status"))) {
						AccountStorage.clearAccount(AccountInformationActivity.this);

						uiToast.showResourceMessage(StringResources.dialog_title_of_logged_out, Toast.LENGTH_SHORT);
						finish();
					} else {
						String errorCode = null;
						if (responseJsonObject.has("error_code")) {
							errorCode = responseJsonObject.getString("error_code");
						}

						if ("server_maintenance".equals(errorCode)) {
							showErrorDialog(StringResources.system_maintenance_now);
						} else if ("invalid_access".equals(errorCode)) {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						} else if ("app_update_required".equals(errorCode)) {
							showErrorDialog(StringResources.please_update_app);
						} else if ("insufficient_input_parameters".equals(errorCode)) {
							showErrorDialog(StringResources.insufficient_input_parameters);
						} else if ("wrong_access_token_or_user_id".equals(errorCode)) {
							AccountStorage.clearAccount(AccountInformationActivity.this);

							uiToast.showResourceMessage(StringResources.dialog_title_of_logged_out, Toast.LENGTH_SHORT);
							finish();
						} else {
							showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
						}
					}
				} catch (InterruptedException e) {
					uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
				} catch (MultipartPoster.MultipartException e) {
					showErrorDialog(StringResources.communication_error);
				} catch (Exception e) {
					showErrorDialog(StringResources.unknown_error_occurred_please_check_update);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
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
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Change email runs password dialog → new-address dialog → changeEmailAddress. Change
		// password runs yes/no → changePassword. Delete runs yes/no → password dialog →
		// deleteAccount. Logout runs at once.
		int id = view.getId();

		if (ResourceIds.activity_account_information_Button_logout == id) {
			logout();
		} else if (ResourceIds.activity_account_information_Button_changeEmailAddress == id) {
			String title = getString(StringResources.dialog_message_input_password_to_operate);
			// The third argument is null because nothing is carried into this first step. The
			// second dialog receives the typed password this way in onTextInput.
			TextInputDialog mTextInputDialog = TextInputDialog.newInstanceWithInput(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null);

			getSupportFragmentManager().beginTransaction().add(mTextInputDialog, TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS).commitAllowingStateLoss();
		} else if (ResourceIds.activity_account_information_Button_changePassword == id) {
			String dialogTitle =getString(StringResources.dialog_title_confirm_of_changing_password);
			String dialogMessage = getString(StringResources.dialog_message_confirm_of_changing_password);
			// This activity is the listener, and the tag under which the fragment is added is what
			// onYesNoDialogYes branches on.
			YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment(dialogTitle, dialogMessage, this);

			getSupportFragmentManager().beginTransaction().add(yesNoDialogFragment, TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD).commitAllowingStateLoss();

		} else if (ResourceIds.activity_account_information_Button_deleteAccount == id) {
			String dialogTitle =getString(StringResources.dialog_title_of_account_deletion_description);
			String dialogMessage = getString(StringResources.dialog_message_of_account_deletion_description);
			YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment(dialogTitle, dialogMessage, this);

			getSupportFragmentManager().beginTransaction().add(yesNoDialogFragment, TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views and dialogs are set up here. Data loading waits for onStart, so it also reruns
		// each time the activity returns to the foreground.
		setContentView(LayoutIds.activity_account_information);

		httpExecutor = Executors.newSingleThreadExecutor();
		progressDialog_common = ProgressDialogFragment.newInstance(AccountInformationActivity.this, getString(StringResources.loading));
		// Made non-cancelable, so the dialog stays until hideProgressDialog removes it;
		// onProgressCancel accordingly does nothing.
		progressDialog_common.setCancelable(false);
		uiToast = new ToastHelper(AccountInformationActivity.this);

		textView_emailAddress = (TextView) findViewById(ResourceIds.activity_account_information_TextView_emailAddress);
		textView_password = (TextView) findViewById(ResourceIds.activity_account_information_TextView_password);

		findViewById(ResourceIds.activity_account_information_Button_changeEmailAddress).setOnClickListener(AccountInformationActivity.this);
		findViewById(ResourceIds.activity_account_information_Button_changePassword).setOnClickListener(AccountInformationActivity.this);
		findViewById(ResourceIds.activity_account_information_Button_logout).setOnClickListener(AccountInformationActivity.this);
		findViewById(ResourceIds.activity_account_information_Button_deleteAccount).setOnClickListener(AccountInformationActivity.this);

		// Placeholders shown until getAccountInfo posts the real address.
		textView_emailAddress.setText("...");
		textView_password.setText("...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// All five futures are cancelled, and shutdownNow interrupts any running task and drops
		// queued ones, so no request keeps running after the activity is destroyed.
		cancelFuture(future_getAccountInfo);
		cancelFuture(future_logout);
		cancelFuture(future_changeEmailAddress);
		cancelFuture(future_changePassword);
		cancelFuture(future_deleteAccount);
		httpExecutor.shutdownNow();
	}

	@Override
	public void onDismissSimpleDialogFragment(String tag) {
		// Only these two tags trigger an action. Error dialogs and the email-sent dialogs use
		// other tags and only close.
		if ("simple_dialog__finish_this_activity".equals(tag)) {
			finish();
		} else if ("simple_dialog__force_logout".equals(tag)) {
			logout();
		}
	}

	@Override
	public void onProgressCancel(String tag) {
	}

	@Override
	protected void onStart() {
		// Runs on the first start after onCreate and on every later return, so the shown address
		// is refetched each time.
		super.onStart();
		getAccountInfo();
	}

	@Override
	public void onTextInput(String dialogTag, String inputText, Serializable attachedObject) {
		// Step two of the change-email flow. inputText is the password just typed, passed as the
		// third argument so the new-address dialog carries it.
		if (TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS.equals(dialogTag)) {
			String title = getString(StringResources.dialog_title_input_new_email_address);
			TextInputDialog textInputDialog = TextInputDialog.newInstanceWithInput(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputText);

			getSupportFragmentManager().beginTransaction().add(textInputDialog, TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE).commitAllowingStateLoss();
		} else if (TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE.equals(dialogTag)) {
			// Step three: attachedObject is the password carried from step two, cast to String,
			// and inputText is the new address.
			changeEmailAddress(currentEmailAddress, (String) attachedObject, inputText);
		} else if (TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT.equals(dialogTag)) {
			// The delete flow's password was typed after the yes/no confirmation, so deletion
			// starts here.
			deleteAccount(currentEmailAddress, inputText);
		}
	}

	@Override
	public void onTextInputCanceled(String dialogTag) {
	}

	/**
	 * パスワード変更/アカウント削除のダイアログ。
	 */
	@Override
	public void onYesNoDialogYes(YesNoDialogFragment dialog, String tag) {
		// The password change goes straight to the request. Deletion first asks for the password
		// and continues in onTextInput.
		if (TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD.equals(tag)) {
			changePassword();
		} else if (TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT.equals(tag)) {
			String title = getString(StringResources.dialog_message_input_password_to_operate);
			TextInputDialog mTextInputDialog = TextInputDialog.newInstanceWithInput(title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null);

			getSupportFragmentManager().beginTransaction().add(mTextInputDialog, TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT).commitAllowingStateLoss();
		}
	}

	/**
	 * Declining either confirmation ends that flow with no request.
	 */
	@Override
	public void onYesNoDialogNo(YesNoDialogFragment dialog, String tag) {
	}

	/**
	 * Resolves the string id, then hands off to the String overload, which posts to the UI thread.
	 * The request Runnables call this from the worker thread.
	 */
	protected void showErrorDialog(int messageResourceId) {
		String message = getString(messageResourceId);
		showErrorDialog(message);
	}

	protected void showErrorDialog(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertMessageDialog alertMessageDialog = AlertMessageDialog.newInstance(getString(StringResources.error), message);
				// Every error dialog uses the tag error_dialog, which matches neither branch in
				// onDismissSimpleDialogFragment, so dismissing it never finishes the activity or
				// logs out.
				getSupportFragmentManager().beginTransaction().add(alertMessageDialog, "error_dialog").commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Adds the shared fragment on the UI thread under the given tag; only
	 * TAG_PROGRESS_DIALOG__COMMON is handled.
	 */
	protected void showProgressDialog(final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (tag) {
					case TAG_PROGRESS_DIALOG__COMMON:
						if (progressDialog_common != null) {
							getSupportFragmentManager().beginTransaction().add(progressDialog_common, tag).commitAllowingStateLoss();
						}
						break;
				}
			}
		});
	}

	/**
	 * The tag sets what happens on dismissal. The finish and force-logout tags are acted on in
	 * onDismissSimpleDialogFragment; any other tag just closes the dialog.
	 */
	protected void showSimpleDialog(final String title, final String message, final String tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertMessageDialog alertMessageDialog = AlertMessageDialog.newInstance(title, message);
				getSupportFragmentManager().beginTransaction().add(alertMessageDialog, tag).commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Tags for the two text dialogs of the change-email flow, matched in onTextInput.
	 */
	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_CHANGE_EMAIL_ADDRESS = "text_Input_dialog__input_password_to_change_email_address";
	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_EMAIL_ADDRESS_TO_CHANGE = "text_input_dialog__input_email_address_to_change";

	protected static final String TAG_TEXT_INPUT_DIALOG__INPUT_PASSWORD_TO_DELETE_ACCOUNT = "text_input_dialog__input_password_to_delete_account";

	/**
	 * Tags for the yes/no confirmations, matched in onYesNoDialogYes.
	 */
	protected static final String TAG_YES_NO_DIALOG__CONFIRM_CHANGING_PASSWORD = "yes_no_dialog__confirm_changing_password";
	protected static final String TAG_YES_NO_DIALOG__CONFIRM_DELETING_ACCOUNT = "yes_no_dialog__confirm_deleting_account";

	/**
	 * The same strings are written as literals in the request methods and in
	 * onDismissSimpleDialogFragment. Changing one place without the others breaks the finish or
	 * logout paths.
	 */
	protected static final String TAG_SIMPLE_DIALOG__FINISH_THIS_ACTIVITY = "simple_dialog__finish_this_activity";
	protected static final String TAG_SIMPLE_DIALOG__FORCE_LOGOUT = "simple_dialog__force_logout";


	/**
	 * The only tag showProgressDialog and hideProgressDialog handle.
	 */
	protected static final String TAG_PROGRESS_DIALOG__COMMON = "progress_dialog__common";
}
