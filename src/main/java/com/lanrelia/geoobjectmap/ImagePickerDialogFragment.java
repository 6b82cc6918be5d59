package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.List;

/**
 * Offers a camera shot or a device picture. Both start the host activity for a result with request
 * code 2.
 */
public class ImagePickerDialogFragment extends DialogFragment {
	public interface PhotoUriCallback {
		void onUriToSaveCameraImageGenerated(Uri uri);
	}
	private PhotoUriCallback listener;
	public static ImagePickerDialogFragment newInstance() {
		return new ImagePickerDialogFragment();
	}
	/**
	 * For example, 0x00010002 & 0xFFFF is 2, so a code that carries extra bits above bit 15 still
	 * matches.
	 */
	public static boolean isGalleryRequest(int requestCode) {
		// only the lower 16 bits of the request code are compared
		return (2 == (requestCode & 0x0000FFFF));
	}
	/**
	 * Both attach callbacks pick up the host as PhotoUriCallback when it implements the interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && activity instanceof PhotoUriCallback) {
			listener = (PhotoUriCallback) activity;
		}
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof PhotoUriCallback) {
			listener = (PhotoUriCallback) activity;
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(StringResources.dialog_title_post_picture);
		final String[] options = new String[] {
				getString(StringResources.select_picture_from_camera),
				getString(StringResources.select_picture_from_device)
		};
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both options need storage permissions. Without them, only a toast is shown.
				if (!Permissions.hasStoragePermissions(getContext())) {
					ToastHelper toastHelper = new ToastHelper(getContext());
					toastHelper.showResourceMessage(
							StringResources.permissions_to_read_write_photos_in_external_storage_are_insufficient,
							Toast.LENGTH_LONG);
					return;
				}
				switch (which) {
					case 0:
						Uri uriToSave = null;
						Uri uriCamera = null;
						// The file name is the current time in milliseconds plus ".jpg".
						String timeStamp = String.valueOf(System.currentTimeMillis());
						String picDirName = getString(StringResources.picture_dir_name);
						// From Q on, a MediaStore row is created under DCIM/<picture dir>. That
						// content URI is used both as the saved target and as the camera output.
						// insert may return null.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ContentValues values = new ContentValues();
							String path = "DCIM" + File.separator + picDirName;
							values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, timeStamp + ".jpg");
							values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
							values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, path);
							Uri externalUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
							uriToSave = getContext().getContentResolver().insert(externalUri, values);
							uriCamera = uriToSave;
						}
						else {
							// Before Q, the file sits in public DCIM. The listener gets a file
							// URI, while the camera gets a FileProvider content URI.
							File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
							File picDir = new File(dcimDir, picDirName);
							File file = new File(picDir, timeStamp + ".jpg");
							// create folder
							if (file.getParentFile() != null) {
								file.getParentFile().mkdirs();
							}
							uriToSave = Uri.fromFile(file);
							// the camera app gets a content uri from the FileProvider
							uriCamera = FileProvider.getUriForFile(getContext(),
									getContext().getApplicationContext().getPackageName() + ".fileprovider",
									file);
						}
						// The target URI is handed over before the camera starts, so the host
						// knows where the image goes when the result returns.
						if (listener != null) {
							listener.onUriToSaveCameraImageGenerated(uriToSave);
						}
						try {
							Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, uriCamera);
							// before Lollipop, grant the uri permission to each camera app explicitly
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
								Context context = getContext();
								List<ResolveInfo> intentActivities =
										context.getPackageManager().queryIntentActivities(intentCamera,
												PackageManager.MATCH_DEFAULT_ONLY);
								for (ResolveInfo resolveInfo : intentActivities) {
									String packageName = resolveInfo.activityInfo.packageName;
									context.grantUriPermission(packageName, uriCamera,
											Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
													Intent.FLAG_GRANT_READ_URI_PERMISSION);
								}
							}
							getActivity().startActivityForResult(intentCamera, 2);
						}
						catch (Exception e) {
							// On Q and later the inserted row would remain without an image, so it
							// is removed when the camera cannot start.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								deleteContentUri(getContext(), uriCamera);
							}
							ToastHelper toastHelper = new ToastHelper(getActivity());
							toastHelper.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
						}
						break;
					case 1:
						try {
							if (listener != null) {
								// Null tells the host that no camera file is pending for this
								// request.
								listener.onUriToSaveCameraImageGenerated(null);
							}
							Intent intentGalary = new Intent(Intent.ACTION_GET_CONTENT);
							intentGalary.setType("image/*");
							// Uses the same request code as the camera, so isGalleryRequest
							// matches either source.
							getActivity().startActivityForResult(intentGalary, 2);
						}
						catch (Exception e) {
							ToastHelper toastHelper = new ToastHelper(getActivity());
							toastHelper.showResourceMessage(StringResources.error, Toast.LENGTH_SHORT);
						}
						break;
					default:break;
				}
			}
		});
		return builder.create();
	}
	/**
	 * Only content URIs are deleted. Returns true only when exactly one row was removed, and false
	 * for null or any other scheme.
	 */
	public static boolean deleteContentUri(Context context, Uri uri) {
		if (uri == null || !"content".equals(uri.getScheme())) {
			return false;
		}
		ContentResolver contentResolver = context.getContentResolver();
		int rowDeleted = contentResolver.delete(uri, null, null);
		return (rowDeleted == 1);
	}

	/**
	 * Asks the media scanner to index one file. The completion callback does nothing.
	 */
	public static void scanMediaFile(Context context, String filePath, String mimeType) {
		String[] paths = {filePath};
		String[] mimeTypes = {mimeType};
		MediaScannerConnection.scanFile(context.getApplicationContext(), paths, mimeTypes,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {}
				});
	}
}
