/*
 * Shows a titled header checkbox that expands or collapses a list of check items, and flags the
 * hosting GeoMapActivity for a re-download whenever the header or an item is clicked. onCreateView
 * builds the views from the defaults or from the saved bundle. The first window focus records the
 * laid-out height of the contents and collapses them if the header is unchecked. After that,
 * header clicks animate between 0 and that height. Item rows write their state straight into the
 * shared items list, which onSaveInstanceState stores.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class CheckableListFragment
extends Fragment
implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	protected List<CheckItem> items = new ArrayList<CheckItem>();
	
	private int expandedHeight = -1;
	private HeightAnimator collapseAnimator;
	
	private CheckBox checkBox;
	private LinearLayout rootLayout;
	protected ExpandableHeightListView listView;
	private View contentsView;
	
	protected abstract String getTitle();
	protected abstract List<CheckItem> getDefaultItems();
	
	/**
	 * Runs once, because it only acts while expandedHeight is still -1. The height is taken from
	 * the fully laid-out contents before any collapse, so a later expandTo returns to the real
	 * size. If the header is unchecked, the contents are then shrunk to 0.
	 */
	public void updateHeight(boolean fromBundle) {
		if (expandedHeight < 0 && fromBundle) {
			expandedHeight = contentsView.getHeight();
			if (!checkBox.isChecked()) {
				ViewGroup.LayoutParams params = contentsView.getLayoutParams();
				params.height = 0;
				rootLayout.updateViewLayout(contentsView, params);
				rootLayout.invalidate();
			}
		}
	}
	
	/**
	 * The host passes on its window focus. The first focus comes after the first layout, so the
	 * expanded height can be recorded then.
	 */
	public void onWindowFocus(boolean hasFocus) {
		if (hasFocus) {
			updateHeight(true);
		}
	}
	
	protected void refreshAdapter() {
		CheckItemAdapter adapter = (CheckItemAdapter)listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
	}
	
	@Override
	public void onClick(View view) {
		((GeoMapActivity)getActivity()).setIsNeedToReDownload(true);
        if (view.getId() == IdResources.fragment_2stateORSearch_chbox_2StateORoptions) {
        	CheckBox checkbox = (CheckBox)view;
        	if (checkbox.isChecked()) {
        		// Until the height has been recorded, header clicks only toggle the checkbox and
        		// nothing is animated.
        		if (expandedHeight > 0) collapseAnimator.expandTo(expandedHeight);
			} else {
				if (expandedHeight > 0) collapseAnimator.collapse();
			}
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(LayoutResources.fragment_2_state_or_search, container, false);
		checkBox = (CheckBox)rootView.findViewById(IdResources.fragment_2stateORSearch_chbox_2StateORoptions);
		checkBox.setText(getTitle());
		// The listener is attached before the initial setChecked below, so restoring a checked
		// header also reaches onCheckedChanged.
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setOnClickListener(this);
		rootLayout = (LinearLayout)rootView.findViewById(IdResources.fragment_2stateORSearch_llayout_root);
		contentsView = rootView.findViewById(IdResources.fragment_2stateORSearch_llayout_contentsParent);
		listView = (ExpandableHeightListView)rootView.findViewById(IdResources.fragment_2stateORSearch_listView);
		listView.setExpanded(true);
		
        if (savedInstanceState == null) {
        	checkBox.setChecked(false);
        	items = getDefaultItems();
		} else {
			checkBox.setChecked(savedInstanceState.getBoolean("is_option_checked"));
			// The restored list replaces the defaults. onSaveInstanceState casts items to
			// Serializable, so getDefaultItems must return a serializable list or that cast
			// throws.
			items = (List<CheckItem>)savedInstanceState.getSerializable("item_list");
		}
        
		// The adapter wraps the same list object, so row clicks update items directly and the
		// saved bundle reflects them.
		CheckItemAdapter adapter = new CheckItemAdapter(getActivity(), items);
		listView.setAdapter(adapter);
		collapseAnimator = new HeightAnimator(contentsView, rootLayout, 190);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebinds the rows so their checkboxes match the current checked flags.
		refreshAdapter();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_option_checked", checkBox.isChecked());
		outState.putSerializable("item_list", (Serializable)items);
	}
	
	private class CheckItemAdapter extends ArrayAdapter<CheckItem> {
		private LayoutInflater inflater;
		
		public CheckItemAdapter(Context context, List<CheckItem> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null) {
				view = inflater.inflate(LayoutResources.view_list_item_2_state_search, null);
			} else {
				view = convertView;
			}
			final CheckItem item = getItem(position);
			
			CheckBox checkBox = (CheckBox)view.findViewById(IdResources.view_listItem2state_chbox);
			checkBox.setText(item.label);
			// Both text and checked state are set on every bind because convertView may have shown
			// another item.
			checkBox.setChecked(item.checked);
			// A click listener is used rather than a checked-change listener, so the setChecked
			// call above never writes back into an item during binding. It is replaced on each
			// bind so it points at this row's item.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox checkbox = (CheckBox)view;
					item.checked = checkbox.isChecked();
					
					((GeoMapActivity)CheckableListFragment.this.getActivity()).setIsNeedToReDownload(true);
				}
			});
	        return view;
	    }
	}
}
