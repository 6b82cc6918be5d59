/*
 * Configures the single-line "person_name" text field on the posting screen. It sets the label,
 * the parameter name, plain text input, a length cap from coordinate_person_name, and a Done
 * keyboard action.
 */
package com.lanrelia.disaster;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanrelia.geoobjectmap.TextPostFragment;

public class PersonNamePostFragment extends TextPostFragment{

	@Override
	public void saveText( String text ){}
	
	@Override
	public String getNameForUser(){
		return getString( R.string.person_name  );
	}
	
	@Override
	public String getParamName(){
		return "person_name";
	}

	@Override
	public EditText bindInput( EditText editText ){
		editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( getResources().getInteger( R.integer.coordinate_person_name ) ) } );
		editText.setInputType( InputType.TYPE_CLASS_TEXT );
		editText.setMaxLines( 1 );
		editText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return editText;
	}
}
