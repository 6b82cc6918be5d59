/*
 * Shows and shares the details of one disaster-related spot. analyzeGeoObjectXML turns the
 * server's XML stream into a single object. createShareText turns the current geoInfo into a
 * plain-text summary, and onSetHeaderValues fills the header views with the same fields. An empty
 * field shows as "---" and a genre index that the resource array cannot resolve shows as "???".
 * Tapping a phone number opens the dialer and tapping the mail address opens a mail composer.
 * Tapping the SNS ID opens a dialog to copy it to the clipboard. The edit and map screens are
 * chosen by returning intents for this package's activities.
 */
package com.lanrelia.disaster;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lanrelia.geoobjectmap.CopyTextDialog;
import com.lanrelia.geoobjectmap.GeoInfoActivity;
import com.lanrelia.geoobjectmap.GeoObject;

import com.lanrelia.geoobjectmap.AppExceptions.ServerErrorException;
import com.lanrelia.geoobjectmap.AppExceptions.TooManyGeoObjectsException;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class DisasterSpotInfoActivity extends GeoInfoActivity {
	
	@Override
	protected GeoObject analyzeGeoObjectXML( InputStream is ) throws ServerErrorException, InterruptedException, XmlPullParserException {
		// Stays null unless parsing yields exactly one object. An empty result, several results,
		// or a TooManyGeoObjectsException all return null.
		GeoObject geoObject = null;
		try{
			List<GeoObject> geoObjects = GeoObjectParser.parseGeoObjects( is );
			if( geoObjects.size() == 1 ) geoObject = geoObjects.get( 0 );
		}catch( TooManyGeoObjectsException e ){}
		return geoObject;
	}
	
	@Override
	protected String createShareText(){
		// The cast assumes geoInfo holds a DisasterGeoInfo. The text below keeps a fixed line
		// order: bracketed name, a blank line, genre, person, address, both phones, mail, SNS, map
		// URL, two blank lines, and then the app info.
		DisasterGeoObject.DisasterGeoInfo info = (DisasterGeoObject.DisasterGeoInfo)geoInfo;
		
		String genre = getString( R.string.genre_colon );
		// The genre is an index into the posting array. An index outside it, such as 7 with a
		// five-entry array, throws and is caught, so the line reads "???".
		try{
			genre += getResources().getStringArray( R.array.disaster_genre_array_for_posting )[ info.genre ];
		}catch( Exception e ){
			genre += "???";
		}
		
		final String personName = getString( R.string.person_name_colon ) + ( !TextUtils.isEmpty( info.personName )?
																				info.personName : "---" );
		final String address = getString( R.string.address_colon ) + ( !TextUtils.isEmpty( info.address )?
																				info.address : "---" );
		final String phoneNumber1 = getString( R.string.phone_number_1_colon ) + ( !TextUtils.isEmpty( info.phoneNumber1 )?
																						info.phoneNumber1 : "---" );
		final String phoneNumber2 = getString( R.string.phone_number_2_colon ) + ( !TextUtils.isEmpty( info.phoneNumber2 )?
																						info.phoneNumber2 : "---" );
		final String mailAddress = getString( R.string.mail_address_colon ) + ( !TextUtils.isEmpty( info.mailAddress )?
																						info.mailAddress : "---" );
		String snsInfoString = getString( R.string.sns_id_colon );
		if( !TextUtils.isEmpty( info.snsId ) ){
			snsInfoString += info.snsId;
			// Code 1 paired with a typed-in service name shows that name. Otherwise the code
			// indexes disaster_sns_name_array, and a code out of range adds no suffix. Example: ID
			// "abc" with code 2 gives "abc (" plus entry 2 ")". Code 1 with an empty name falls
			// back to array entry 1.
			if( info.snsServiceCode == 1 && !TextUtils.isEmpty( info.snsServiceName ) ){
				snsInfoString += " (" + info.snsServiceName + ")"; 
			}else{
				String[] snsNames = getResources().getStringArray( R.array.disaster_sns_name_array );
				if( info.snsServiceCode>=0 && info.snsServiceCode<snsNames.length )
					snsInfoString += " (" + snsNames[ info.snsServiceCode ] + ")"; 
			}
		}else
			snsInfoString += "---";
		
		return getGeoNameWithSquareBrackets()	+ "\n\n" 
								+ genre + "\n"
								+ personName + "\n"
								+ address + "\n"
								+ phoneNumber1 + "\n"
								+ phoneNumber2 + "\n"
								+ mailAddress + "\n"
								+ snsInfoString + "\n"
									+ getMapURL()	+ "\n\n\n"
										+ getAppInfoText();
	}
	
	@Override
	protected Intent getEditActivtiyIntent(){
		return new Intent( this, EditDisasterSpotActivity.class );
	}
	
	@Override
	protected Intent getGeoMapActivityIntent(){
		return new Intent( this, DisasterMapActivity.class );
	}
	
	@Override
	protected void onSetHeaderValues( final GeoObject.GeoObjectSnapshot geoObjectInfo, View parent ){
		// The superclass fills the common header fields first. The lines below only add the
		// disaster-specific ones.
		super.onSetHeaderValues( geoObjectInfo, parent );
		final DisasterGeoObject.DisasterGeoInfo info = (DisasterGeoObject.DisasterGeoInfo)geoObjectInfo;
		
		//ジャンル
		TextView textGenre = (TextView)parent.findViewById( R.id.view_list_header_comment_textGenre );
		// This uses the same index lookup and "???" fallback as the share text.
		try{
			String genre = getResources().getStringArray( R.array.disaster_genre_array_for_posting )[ info.genre ];
			textGenre.setText( genre );
		}catch( Exception e ){
			textGenre.setText( "???" );
		}
		
		//name
		TextView textPersonName = (TextView)parent.findViewById( R.id.view_list_header_comment_textPersonName );
		if( !TextUtils.isEmpty( info.personName ) )
			textPersonName.setText( info.personName );
		else
			textPersonName.setText( "---" );
		
		//address
		TextView textAddress = (TextView)parent.findViewById( R.id.view_list_header_comment_textAddress );
		if( !TextUtils.isEmpty( info.address ) )
			textAddress.setText( info.address );
		else
			textAddress.setText( "---" );
		
		//phone numbers
		final OnClickListener onClickTextPhoneNumberListener = new OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				try{
					TextView textView = (TextView)v;
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "tel:" + textView.getText().toString() ) ); 
					startActivity( intent );
				}catch( Exception e ){}
			}
		};
		
		TextView textPhoneNumber1 = (TextView)parent.findViewById( R.id.view_list_header_comment_textPhoneNumber1 );
		if( !TextUtils.isEmpty( info.phoneNumber1 ) ){
			textPhoneNumber1.setText( info.phoneNumber1 );
			// The listener is attached only when a number exists, so the "---" placeholder does
			// not start a call.
			textPhoneNumber1.setOnClickListener( onClickTextPhoneNumberListener );
		}else
			textPhoneNumber1.setText( "---" );
		
		TextView textPhoneNumber2 = (TextView)parent.findViewById( R.id.view_list_header_comment_textPhoneNumber2 );
		if( !TextUtils.isEmpty( info.phoneNumber2 ) ){
			textPhoneNumber2.setText( info.phoneNumber2 );
			textPhoneNumber2.setOnClickListener( onClickTextPhoneNumberListener );
		}else
			textPhoneNumber2.setText( "---" );
		
		//mail address
		TextView textMailAddress = (TextView)parent.findViewById( R.id.view_list_header_comment_textMailAddress );
		if( !TextUtils.isEmpty( info.mailAddress ) ){
			textMailAddress.setText( info.mailAddress );
			// A final copy is taken so the anonymous listener can capture the address.
			final String mailAddress = info.mailAddress;
			textMailAddress.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A SENDTO intent with a mailto: URI targets mail apps. If startActivity
					// fails, the exception is ignored.
					Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( "mailto:" + mailAddress ) );
					try {
						startActivity( intent );
					} catch (Exception e) {}
				}
			} );
		}else
			textMailAddress.setText( "---" );
		
		//SNS ID
		TextView textSnsId = (TextView)parent.findViewById( R.id.view_list_header_comment_textSnsId );
		if( !TextUtils.isEmpty( info.snsId ) ){
			String text = info.snsId;
			// This uses the same suffix rule as createShareText: a typed-in name for code 1, an
			// array entry for a valid code, and no suffix otherwise.
			if( info.snsServiceCode == 1 && !TextUtils.isEmpty( info.snsServiceName ) ){
				text += " (" + info.snsServiceName + ")"; 
			}else{
				String[] snsNames = getResources().getStringArray( R.array.disaster_sns_name_array );
				if( info.snsServiceCode>=0 && info.snsServiceCode<snsNames.length )
					text += " (" + snsNames[ info.snsServiceCode ] + ")"; 
			}
			
			textSnsId.setText( text );
			// Only the raw ID is copied, without the service suffix shown in the view.
			final String snsId = info.snsId;
			textSnsId.setOnClickListener( new OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					CopyTextDialog.newInstance( getString( R.string.copy_sns_id ) , snsId )
									.show( getSupportFragmentManager(), "clipboard_copy" );
				}
			} );
		}else
			textSnsId.setText( "---" );
		
		//memo
		TextView textMemo = (TextView)parent.findViewById( R.id.view_list_header_comment_textMemo );
		if( !TextUtils.isEmpty( info.memo ) )
			textMemo.setText( info.memo );
		else
			textMemo.setText("---");
		
		TextView textRemarks = (TextView)parent.findViewById( R.id.view_list_header_comment_textRemarks );
		if( !TextUtils.isEmpty( info.remarks ) )
			textRemarks.setText( info.remarks );
		else
			textRemarks.setText("---");
		
		TextView textLookingFor = (TextView)parent.findViewById( R.id.view_list_header_comment_personLookingFor );
		if( !TextUtils.isEmpty( info.lookingFor ) )
			textLookingFor.setText( info.lookingFor );
		else
			textLookingFor.setText("---");
	}

}
