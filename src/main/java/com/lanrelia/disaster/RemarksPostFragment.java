/*
 * Configures the "remarks" text field on the posting screen. It sets the label, the parameter
 * name, a multi-line text editor, a length cap from coordinate_remarks, and a Done keyboard
 * action.
 */
package com.lanrelia.disaster;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanrelia.geoobjectmap.TextPostFragment;

public class RemarksPostFragment extends TextPostFragment{

	@Override
	public void saveText( String text ){}
	
	@Override
	public String getNameForUser(){
		return getString( R.string.remarks  );
	}
	
	@Override
	public String getParamName(){
		return "remarks";
	}

	@Override
	public EditText bindInput( EditText editText ){
		editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( getResources().getInteger( R.integer.coordinate_remarks ) ) } );
		editText.setInputType( InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_MULTI_LINE );
		editText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return editText;
	}
}
