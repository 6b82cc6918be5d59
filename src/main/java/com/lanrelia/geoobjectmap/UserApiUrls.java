/*
 * Gives the account API endpoint URLs, each built from the shared base URL followed by a fixed PHP
 * script name, with the resources read through the Context on every call.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

public class UserApiUrls {
	public static String getLoginUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/login_with_email_address.php";
	}
	public static String getUserInfoUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/get_user_info.php";
	}
	public static String getRegisterUserUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/register_user.php";
	}
	public static String getChangeEmailUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/change_email_address.php";
	}
	public static String getResetPasswordUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/reset_password.php";
	}
	public static String getLogoutUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/logout.php";
	}
	public static String getDeleteUserUrl(Context context) {
		return getBaseApiUrl(context)
				+ "/delete_user.php";
	}
	/**
	 * The base is the scheme, plus the release domain from ServerUrls, plus
	 * "/accounts/sp_app_apis", with no trailing slash, which is why every script name starts with
	 * "/".
	 */
	protected static String getBaseApiUrl(Context context) {
		return context.getString(StringResources.server_scheme) +
				ServerUrls.getReleaseServerDomain(context)
				+ "/accounts/sp_app_apis";
	}
}
