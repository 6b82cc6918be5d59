/*
 * Extends the generic edit screen with disaster-spot fields, each held by a fragment found in the
 * layout. onCreate must run first: it looks up the fragments and, on first creation only, fills
 * them from the current geoInfo. When a new object is posted, getPostListOfPostNewGeoObject takes
 * the superclass's parameter list and appends each fragment's parameters in a fixed order. The
 * genre selector is hidden while editing but still contributes its parameter.
 */
package com.lanrelia.disaster;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.lanrelia.geoobjectmap.AddressPostFragment;
import com.lanrelia.geoobjectmap.EditGeoObjectActivity;
import com.lanrelia.geoobjectmap.PhoneNumberPostFragment;

import com.lanrelia.geoobjectmap.AppExceptions.MaintenanceException;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class EditDisasterSpotActivity extends EditGeoObjectActivity{
	protected GenrePostFragment genreFragemnt;
	protected PersonNamePostFragment personNameFragment;
	protected AddressPostFragment addressFragment;
	protected PhoneNumberPostFragment phone_1_Fragment;
	protected SecondPhoneNumberPostFragment phone_2_Fragment;
	protected RemarksPostFragment remarksFragment;
	protected MailAddressPostFragment mailAddressFragment;
	protected SnsIdPostFragment snsIdFragment;
	protected LookingForPeoplePostFragment lookingForFragment;
	
	@Override
	protected List<BasicNameValuePair> getPostListOfPostNewGeoObject() throws MaintenanceException {
		// The base parameters come first. Each fragment then appends to the same list. If the SNS
		// fragment's validation throws MaintenanceException, the exception propagates and this
		// method returns nothing.
		final List<BasicNameValuePair> postList = super.getPostListOfPostNewGeoObject();
		
		genreFragemnt.addParam( postList );
		personNameFragment.addTextParam( postList );
		addressFragment.addTextParam( postList);
		phone_1_Fragment.addTextParam( postList );
		phone_2_Fragment.addTextParam( postList );
		mailAddressFragment.addTextParam( postList );
		// The SNS fragment adds up to three parameters and may throw. Fields appended before it
		// are already in the list when that happens.
		snsIdFragment.appendPostParams( postList );
		lookingForFragment.addTextParam( postList );
		remarksFragment.addTextParam( postList );
		
		return postList;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The lookups run after super.onCreate so the layout containing these fragment ids is
		// already in place.
		genreFragemnt = (GenrePostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_genre );
		personNameFragment = (PersonNamePostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_personName );
		addressFragment = (AddressPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_address );
		phone_1_Fragment = (PhoneNumberPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_phoneNumber1 );
		phone_2_Fragment = (SecondPhoneNumberPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_phoneNumber2 );
		mailAddressFragment = (MailAddressPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_mailAddress );
		snsIdFragment = (SnsIdPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_snsId );
		lookingForFragment = (LookingForPeoplePostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_lookingFor );
		remarksFragment = (RemarksPostFragment)fragmentManager.findFragmentById( R.id.activity_editGeoObject_fragment_remarks );
		
		//既に存在する施設を編集する場合、EditGeoObjectActivityのonCreate内で基本情報を復元したのち、
		//ここで追加の情報を復元する
		if( savedInstanceState == null ){
			DisasterGeoObject.DisasterGeoInfo info = (DisasterGeoObject.DisasterGeoInfo)getGeoInfo();
			
			genreFragemnt.selectIndex( info.genre );
			personNameFragment.restoreText( info.personName );
			addressFragment.restoreText( info.address );
			phone_1_Fragment.restoreText( info.phoneNumber1 );
			phone_2_Fragment.restoreText( info.phoneNumber2 );
			mailAddressFragment.restoreText( info.mailAddress );
			// If the SNS fragment's view does not exist yet, it buffers these values until its
			// onCreateView runs.
			snsIdFragment.restoreSnsIdState( info.snsServiceCode, info.snsServiceName, info.snsId );
			lookingForFragment.restoreText( info.lookingFor );
			remarksFragment.restoreText( info.remarks );
			editMemo.setText( info.memo );
		}
		
		// The genre selector is visible only when creating a new spot. When editing it is hidden,
		// yet addParam still posts its current selection.
		genreFragemnt.getView().setVisibility( isEdit ? View.GONE : View.VISIBLE );
	}
	
	public void onTimeSet( String tag, TimePicker view, int hourOfDay, int minute ){}
	
	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
	}
}
