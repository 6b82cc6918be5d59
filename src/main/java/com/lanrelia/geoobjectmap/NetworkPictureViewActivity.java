/*
 * Shows a full-screen, swipeable gallery of pictures passed in the launching intent, starting at
 * the given index. A missing or unreadable list only shows an error toast, and the pager adapter
 * is released when the activity is destroyed.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.ironsource.mediationsdk.IronSource;

import java.util.List;

public class NetworkPictureViewActivity extends Activity {

	ViewPager viewPager;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must come before setContentView, which is why the layout is set after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(LayoutIds.activity_picture_view);

		viewPager = (ViewPager) findViewById(ResourceIds.activity_pictureView_viewPager);

		Intent intent = getIntent();
		// Defaults to the first picture when no index is given.
		int pictureIndex = intent.getIntExtra("picture_index", 0);

		try{
			@SuppressWarnings({"rawtypes", "unchecked"})
			List pictureList = (List) getIntent().
					getSerializableExtra("picture_list");
			// Sends a missing list into the catch block so the user sees the error toast.
			if (pictureList == null) throw new NullPointerException("picture_list");
			viewPager.setAdapter(new PhotoPagerAdapter(this, DrawableRes.progress, pictureList));
			viewPager.setCurrentItem(pictureIndex);
		} catch(Exception e) {
			Toast.makeText(getApplicationContext(),
					StringResources.error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// If onCreate failed, the pager has no adapter, and the resulting exception is ignored.
		try {
			((PhotoPagerAdapter)viewPager.getAdapter()).release();
		} catch (Exception e) {}
	}

	@Override
	public void onPause() {
		super.onPause();
		IronSource.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		IronSource.onResume(this);
	}
}
