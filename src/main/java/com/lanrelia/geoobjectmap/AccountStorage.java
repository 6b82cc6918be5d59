/*
 * Stores the signed-in account's user id and access token in the private "map_account_system"
 * preferences; getAccountCredentials reads them back and clearAccount deletes them.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class AccountStorage {
	public static boolean clearAccount(Context context) {
		final SharedPreferences sp = context.getSharedPreferences("map_account_system", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sp.edit();
		editor.remove("account_user_id");
		editor.remove("account_access_token");
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	public static String[] getAccountCredentials(Context context) {
		final SharedPreferences sp = context.getSharedPreferences("map_account_system", Context.MODE_PRIVATE);
		final String userId = sp.getString("account_user_id", null);
		final String accessToken = sp.getString("account_access_token", null);
		// Yields {userId, accessToken} only when both are non-empty; if either is missing or empty
		// the result is null.
		return (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(accessToken) ? new String[]{userId, accessToken} : null);
	}
}
