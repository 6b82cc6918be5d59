/*
 * Abstract fragment showing a titled Spinner whose items, title, request parameter name and
 * default index come from subclasses; addParam appends the selected position under that name. A
 * selection requested before the view exists is held in pendingIndex and applied when onCreateView
 * builds the spinner. Saved instance state overrides both the pending selection and the default.
 */
package com.lanrelia.geoobjectmap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class SpinnerFragment extends Fragment {
	protected Spinner spinner;
	/**
	 * Null means no selection is waiting for the view.
	 */
	protected Integer pendingIndex = null;

	/**
	 * False before the view exists or for a position outside 0..count-1, so selectItem silently
	 * ignores such requests.
	 */
	protected boolean isValidIndex(int index) {
		return (index >= 0 && this.spinner != null && index < this.spinner.getCount());
	}

	protected abstract String[] getItems();
	protected abstract String getTitle();
	protected abstract String getParamName();
	protected abstract int getDefaultIndex();

	protected void selectItem(int index) {
		if (isValidIndex(index)) {
			spinner.setSelection(index);
		}
	}

	/**
	 * Needs the view to exist. The value is the zero-based position as text, e.g. the third item
	 * gives "2".
	 */
	public void addParam(List<BasicNameValuePair> params) {
		int index = spinner.getSelectedItemPosition();
		params.add(new BasicNameValuePair(getParamName(), String.valueOf(index)));
	}

	public void selectIndex(int index) {
		if (this.spinner != null) {
			// まだViewが無い場合など、Viewを生成している途中なら遅延処理とする
			selectItem(index);
			// Cleared once applied, so a later onCreateView does not reuse a stale request.
			this.pendingIndex = null;
		} else {
			this.pendingIndex = index;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisView = inflater.inflate(LayoutIds.fragment_spinner_post, container, false);
		TextView title = (TextView) thisView.findViewById(ResourceIds.fragment_spinnerPost_text_title);
		title.setText(getTitle());
		spinner = (Spinner) thisView.findViewById(ResourceIds.fragment_spinnerPost_spinner);
		String[] items = getItems();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		int index;
		if (savedInstanceState == null) {
			index = (this.pendingIndex != null) ? this.pendingIndex : getDefaultIndex();
		} else {
			index = savedInstanceState.getInt("spinner_index");
		}
		selectIndex(index);

		return thisView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current position so onCreateView restores it after recreation.
		outState.putInt("spinner_index", spinner.getSelectedItemPosition());
	}
}
