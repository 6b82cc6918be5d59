/*
 * Supplies grid cells whose images come from drawable resources named by the list items. Each name
 * is looked up in the app's package only when its cell is displayed.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class IconAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private Resources resources;
	private String packageName;

	public IconAdapter(Context context, List<String> items) {
		super(context, 0, items);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = context.getResources();
		packageName = getContext().getPackageName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused when given; otherwise the item layout is inflated, and its
		// root must be an ImageView for the cast below.
		if (convertView == null) {
			convertView = inflater.inflate(LayoutResources.view_grid_item_user_icon, null);
		}

		int resId = resources.getIdentifier(getItem(position), "drawable", packageName);
		ImageView imageView = (ImageView) convertView;
		// getIdentifier returns 0 for an unknown name, and the image is then cleared so a recycled
		// cell does not keep its previous icon.
		if (resId == 0) {
			imageView.setImageDrawable(null);
		} else {
			imageView.setImageResource(resId);
		}

		return convertView;
	}
}
