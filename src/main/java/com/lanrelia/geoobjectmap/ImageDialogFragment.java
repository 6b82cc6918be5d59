/*
 * Shows one image in an AlertDialog with a trash button in its top-right corner, and reports a
 * delete request to the hosting parent fragment or activity. newInstance stores only the path and
 * tag in the arguments, which survive recreation. The callback is looked up through getCallback
 * when the button is pressed. An http or https path is loaded in the background by ImageLoader on
 * a single-thread executor, while any other path is decoded from a local file at once. onDestroy
 * stops a background load that is still running.
 */
package com.lanrelia.geoobjectmap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDialogFragment extends DialogFragment {
	private ExecutorService executor;
	
	public static interface OnImageDeleteListener {
		public void onDelete(String path, String tag);
	}
	
	public static final ImageDialogFragment newInstance(OnImageDeleteListener listener, String path, String tag) {
		ImageDialogFragment fragment = new ImageDialogFragment();
		Bundle args = new Bundle();
		args.putString("file_path", path);
		args.putString("imageview_tag", tag);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Tries the parent fragment first, then the activity; returns null when neither implements the
	 * listener.
	 */
	public OnImageDeleteListener getCallback() {
		try {
			Fragment parentFragment = getParentFragment();
			if (parentFragment != null && parentFragment instanceof OnImageDeleteListener) {
				return (OnImageDeleteListener)parentFragment;
			}
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof OnImageDeleteListener) {
				return (OnImageDeleteListener)activity;
			}
		}  catch (Exception ignored) {}
		return null;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String path = getArguments().getString("file_path");
		final String tag = getArguments().getString("imageview_tag");
		
		RelativeLayout relativeLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		float dpScale = getResources().getDisplayMetrics().density;
		// The button is 50dp square, for example 150 px at density 3.0. Its 5 px margins below are
		// raw pixels and do not scale with density.
		int buttonWidthHeight = Math.round(50 * dpScale);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidthHeight, buttonWidthHeight);
		
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		buttonParams.topMargin = 5;
		buttonParams.rightMargin = 5;
		
		ImageView imageView = new ImageView(getActivity());
		imageView.setBackgroundColor(Color.BLACK);
		
		// The view is tagged with the path and shows a centred progress animation until the load
		// finishes; FIT_CENTER is handed to the loader for the loaded image.
		if(path.startsWith("http://") || path.startsWith("https://")) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			AnimatedImageItem.loadAnimatedDrawable(imageView, getActivity(), DrawableResources.progress);
			imageView.setTag(path);
			executor = Executors.newSingleThreadExecutor();
			executor.execute(new ImageLoader(path, imageView, ImageView.ScaleType.FIT_CENTER));
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			// decodeFile returns null when the file is missing or cannot be decoded. The dialog is
			// still built, showing an empty black view and the trash button.
			if (bitmap == null) {
				 Toast.makeText(getActivity(), StringResources.error, Toast.LENGTH_SHORT).show();
			}
			else {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
			}
		}
		ImageButton button = new ImageButton(getActivity());
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		button.setImageResource(DrawableResources.trash);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// With no callback available this call throws, so the error toast is shown and
					// the dialog stays open.
					getCallback().onDelete(path, tag);
					ImageDialogFragment.this.dismiss();
				} catch (Exception e) {
					Toast.makeText(getActivity(), StringResources.error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		relativeLayout.addView(imageView, layoutParams);
		relativeLayout.addView(button, buttonParams);
		
		builder.setView(relativeLayout);
		
		return builder.create();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The executor exists only for remote paths; shutdownNow interrupts a load still in
		// progress.
		if (executor != null) executor.shutdownNow();
	}
}
