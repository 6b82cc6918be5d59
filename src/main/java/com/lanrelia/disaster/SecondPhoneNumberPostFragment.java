/*
 * Reuses the phone-number post field for a second number, changing only its label and its
 * parameter name, phone_number_2.
 */
package com.lanrelia.disaster;

import com.lanrelia.geoobjectmap.PhoneNumberPostFragment;

public class SecondPhoneNumberPostFragment extends PhoneNumberPostFragment{
	@Override
	public String getNameForUser(){
		return getString( R.string.phone_number_2 );
	}
	
	@Override
	public String getParamName(){
		return "phone_number_2";
	}
}
