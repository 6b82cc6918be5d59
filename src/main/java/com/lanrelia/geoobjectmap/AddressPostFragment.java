/*
 * Configures a TextPostFragment for a single-line postal address. It supplies the name shown to
 * the user, the parameter key "address" and the input rules applied to the EditText.
 */
package com.lanrelia.geoobjectmap;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class AddressPostFragment extends TextPostFragment
{





    @Override
    public void saveText(final String text)
    {

    }





    @Override
    public String getNameForUser()
    { return getString(StringResources.address); }

    @Override
    public String getParamName()
    { return "address"; }





    @Override
    public EditText bindInput(final EditText editText)
    {
        // The maximum length comes from an integer resource. setFilters replaces any filters
        // already on the field rather than adding to them.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(IntegerIds.coordinate_address)) });
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        editText.setMaxLines(1);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return editText;
    }
}
