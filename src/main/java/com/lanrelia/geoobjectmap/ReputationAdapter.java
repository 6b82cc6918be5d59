/*
 * Spinner adapter that draws star ratings from the row position alone. The item objects are never
 * read. Positions run in reverse, so position 0 shows 5 stars and position 4 shows 1 star.
 * Dropdown rows show the star image and the digit, while the closed spinner shows only the image.
 * A recycled convertView is reused instead of inflating a new one.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ReputationAdapter extends ArrayAdapter<Object>
{
	private LayoutInflater inflater;

	public ReputationAdapter(Context context, Object[] objects)
	{
		// Resource id 0 is passed because both view methods inflate their own layouts.
		super(context, 0, objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View retval = convertView;
		if(retval == null)
			retval = inflater.inflate(LayoutResources.view_item_spinner_dropdown_reputation, null);
		ImageView imgView = (ImageView)retval.findViewById(IdResources.view_itemSpinnerDropDownReputation_imgView);
		TextView textView = (TextView)retval.findViewById(IdResources.view_itemSpinnerDropDownReputation_text);
		// Example: position 1 gives 4, so the row shows start_4 and "4". Position 5 or higher
		// falls to default, with no image and "?".
		switch(5 - position)
		{
		case 5:
			imgView.setImageResource(DrawableResources.start_5);
			textView.setText("5");
			break;
		case 4:
			imgView.setImageResource(DrawableResources.start_4);
			textView.setText("4");
			break;
		case 3:
			imgView.setImageResource(DrawableResources.start_3);
			textView.setText("3");
			break;
		case 2:
			imgView.setImageResource(DrawableResources.start_2);
			textView.setText("2");
			break;
		case 1:
			imgView.setImageResource(DrawableResources.start_1);
			textView.setText("1");
			break;
		default:
			imgView.setImageDrawable(null);
			textView.setText("?");
		}
		return retval;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View retval = convertView;
		if(retval == null)
			retval = inflater.inflate(LayoutResources.view_item_spinner_reputation, null);
		ImageView imgView = (ImageView)retval.findViewById(IdResources.view_itemSpinnerReputation_imgView);
		// Same reversed mapping as the dropdown, image only.
		switch(5 - position)
		{
		case 5:
			imgView.setImageResource(DrawableResources.start_5);
			break;
		case 4:
			imgView.setImageResource(DrawableResources.start_4);
			break;
		case 3:
			imgView.setImageResource(DrawableResources.start_3);
			break;
		case 2:
			imgView.setImageResource(DrawableResources.start_2);
			break;
		case 1:
			imgView.setImageResource(DrawableResources.start_1);
			break;
		default:
			imgView.setImageDrawable(null);
		}
		return retval;
	}
}
