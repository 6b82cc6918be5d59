/*
 * Configures a text-post field for a phone number: phone keyboard, one line, a length limit from
 * resources, and a Done action. Sends it as "phone_number"; saveText keeps nothing.
 */
package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class PhoneNumberPostFragment extends TextPostFragment {

	@Override
	public void saveText(String s) {}

	@Override
	public String getNameForUser() {
		return getString(StringResources.phone_number);
	}

	@Override
	public String getParamName() {
		return "phone_number";
	}

	@Override
	public EditText bindInput(EditText e) {
		// The maximum length is read from an integer resource, so it can change without code
		// edits.
		e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
				getResources().getInteger(IntegerIds.coordinate_phone_number))});
		e.setInputType(InputType.TYPE_CLASS_PHONE);
		e.setMaxLines(1);
		e.setImeOptions(EditorInfo.IME_ACTION_DONE);
		return e;
	}
}
