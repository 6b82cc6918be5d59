/*
 * Builds server URLs from string resources: each URL joins the scheme, the release domain and
 * resource path parts with "/", and the thumbnail URL is the picture URL plus one more directory.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;

public class ServerUrls {
	public static String getReleaseServerDomain(Context context) {
		return context.getString(StringResources.release_server_domain);
	}
	public static String getPhpBaseUrl(Context context) {
		// No "/" is inserted after the scheme, so the scheme resource itself has to end with
		// whatever separator it needs before the domain.
		return context.getString(StringResources.server_scheme) +
				getReleaseServerDomain(context) + "/" +
				context.getString(StringResources.server_php_path) + "/" +
				context.getString(StringResources.server_php_file_name);
	}
	public static String getPictureBaseUrl(Context context) {
		return context.getString(StringResources.server_scheme) +
				getReleaseServerDomain(context) + "/" +
				context.getString(StringResources.server_picture_path) + "/" +
				context.getString(StringResources.server_picture_dir_name);
	}
	public static String getThumbnailBaseUrl(Context context) {
		return context.getString(StringResources.server_scheme) +
				getReleaseServerDomain(context) + "/" +
				context.getString(StringResources.server_picture_path) + "/" +
				context.getString(StringResources.server_picture_dir_name) + "/" +
				context.getString(StringResources.server_thumbnail_dir_name);
	}
}
