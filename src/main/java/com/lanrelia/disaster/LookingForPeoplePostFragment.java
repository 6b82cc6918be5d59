/*
 * Configures the "looking_for" text field on the posting screen: its label, its parameter name,
 * and a multi-line editor. Input length is capped by the integer resource
 * coordinate_person_i_am_looking_for, and the keyboard action is Done.
 */
package com.lanrelia.disaster;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanrelia.geoobjectmap.TextPostFragment;

public class LookingForPeoplePostFragment extends TextPostFragment{
	
	@Override
	public void saveText( String text ){}
	
	@Override
	public String getNameForUser(){
		return getString( R.string.person_looing_for  );
	}
	
	@Override
	public String getParamName(){
		return "looking_for";
	}

	@Override
	public EditText bindInput( EditText editText ){
		editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( getResources().getInteger( R.integer.coordinate_person_i_am_looking_for ) ) } );
		// The multi-line flag lets the text wrap onto several lines, and no maximum line count is
		// set.
		editText.setInputType( InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_FLAG_MULTI_LINE );
		editText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return editText;
	}
}
