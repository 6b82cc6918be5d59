/*
 * Configures the "mail_address" text field on the posting screen: its label, its parameter name,
 * and an editor using the e-mail keyboard variant. Input length is capped by
 * coordinate_mail_address, and the keyboard action is Done.
 */
package com.lanrelia.disaster;

import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanrelia.geoobjectmap.TextPostFragment;

public class MailAddressPostFragment extends TextPostFragment{

	@Override
	public void saveText( String text ){}
	
	@Override
	public String getNameForUser(){
		return getString( R.string.mail_address  );
	}
	
	@Override
	public String getParamName(){
		return "mail_address";
	}
	
	@Override
	public EditText bindInput( EditText editText ){
		editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( getResources().getInteger( R.integer.coordinate_mail_address ) ) } );
		editText.setInputType( InputType.TYPE_CLASS_TEXT |  InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
		// The field is held to one visible line because an address is a single token.
		editText.setMaxLines( 1 );
		editText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return editText;
	}
}
