/*
 * Collects an SNS service choice and an ID for posting, with a free-text service name shown only
 * when spinner position 1 is selected. Values given to restoreSnsIdState before the view exists
 * are buffered and applied at the end of onCreateView. Saved-state values are applied after the
 * buffered ones and so take precedence. appendPostParams checks that service and ID are either
 * both present or both absent, then posts them. onSaveInstanceState writes the same three bundle
 * keys that onCreateView reads back.
 */
package com.lanrelia.disaster;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrelia.geoobjectmap.AppExceptions.MaintenanceException;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SnsIdPostFragment extends Fragment implements AdapterView.OnItemSelectedListener{
	
	private Spinner snsServiceSpinner;
	private EditText otherServiceNameEdit;
	private EditText snsIdEdit;
	
	//インスタンスの生成からonCreateViewが呼び出されるまでの間にsnsId等を設定した場合に、それらの値を退避させるための変数
	private boolean isViewReady = false;
	private boolean hasPendingValues = false;
	private int pendingSnsService;
	private String pendingServiceName;
	private String pendingSnsId;
	
	
	/**
	 * getView builds a plain TextView itself, so the zero layout id passed to the superclass is
	 * never inflated for the closed spinner. The drop-down rows use the resource set in
	 * onCreateView.
	 */
	private static class SnsServiceAdapter extends ArrayAdapter<String>{

		public SnsServiceAdapter( Context context, String[] snsServiceNames ){
			super( context, 0, 0, snsServiceNames );
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ){
			if( convertView == null ){
				convertView = new TextView( getContext() );
				((TextView)convertView).setTextSize( 15 );
			}
			((TextView)convertView).setText( getItem( position ) );
			return convertView;
		}
	}
	
	
	/**
	 * Applies the shared single-line setup: a length cap, an input type, a hint (may be null), one
	 * visible line, and a Done action.
	 */
	public EditText setupEditText( EditText editText, int maxLength, int inputType, String hint ){
		editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter( maxLength ) } );
		editText.setInputType( inputType );
		editText.setHint( hint );
		editText.setMaxLines( 1 );
		editText.setImeOptions( EditorInfo.IME_ACTION_DONE );
		return editText;
	}
	
	
	public void appendPostParams( List<BasicNameValuePair> postList ) throws MaintenanceException{
		// Spinner position doubles as the service code. Position 0 means no service and position 1
		// means a manually named service.
		final int snsServiceCode = snsServiceSpinner.getSelectedItemPosition();
		final String snsServiceNameForOther = otherServiceNameEdit.getText().toString();
		final String snsId = snsIdEdit.getText().toString();
		
		// The checks run in order and stop at the first failure, each with a message for the user.
		// A service without an ID fails, an ID without a service fails, and code 1 without a typed
		// name fails. Example: code 2 with ID "abc" passes.
		if( snsServiceCode!=0 && TextUtils.isEmpty( snsId ) )
			throw new MaintenanceException( getString( R.string.input_sns_id ) );
		
		else if( !TextUtils.isEmpty( snsId ) && snsServiceCode==0 )
			throw new MaintenanceException( getString( R.string.select_sns_service ) );
		
		else if( snsServiceCode == 1 && TextUtils.isEmpty( snsServiceNameForOther ) )
			throw new MaintenanceException( getString( R.string.input_sns_service_name_manualy ) );
		
		// The typed service name is posted only for code 1. sns_service and sns_id are posted
		// every time, even when both are empty with code 0.
		postList.add( new BasicNameValuePair( "sns_service", String.valueOf( snsServiceCode ) ) );
		if( snsServiceCode == 1 )
			postList.add( new BasicNameValuePair( "sns_service_name_for_other", snsServiceNameForOther ) );
		postList.add( new BasicNameValuePair( "sns_id", snsId ) );
	}
	
	
	public void restoreSnsIdState( int snsServiceCode, String snsServiceNameForOther, String snsId ){
		if( isViewReady ){		
			// A code outside the spinner's range, such as -1 or a value greater than or equal to
			// the item count, falls back to position 0.
			if( snsServiceSpinner.getCount() > snsServiceCode && snsServiceCode >= 0 )	snsServiceSpinner.setSelection( snsServiceCode );
			else																snsServiceSpinner.setSelection( 0 );
			
			otherServiceNameEdit.setText( snsServiceNameForOther );
			snsIdEdit.setText( snsId );
		}else{
			pendingSnsService = snsServiceCode;
			pendingServiceName = snsServiceNameForOther;
			pendingSnsId = snsId;
			hasPendingValues = true;
		}
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		final View view = inflater.inflate( R.layout.fragment_sns_id_post, container, false );
		
		snsServiceSpinner = (Spinner)view.findViewById( R.id.fragment_snsIdPost_spinner_snsNames );
		otherServiceNameEdit = (EditText)view.findViewById( R.id.fragment_snsIdPost_editText_snsNameForOther );
		snsIdEdit = (EditText)view.findViewById( R.id.fragment_snsIdPost_editText_snsId );
		
		Resources resources = getResources();
		setupEditText( otherServiceNameEdit, resources.getInteger( R.integer.coordinate_sns_service_name_for_other ), InputType.TYPE_CLASS_TEXT, getString( R.string.hint_input_sns_name ) );
		setupEditText( snsIdEdit, resources.getInteger( R.integer.coordinate_sns_id ), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null );
		
		String[] snsNames = resources.getStringArray( R.array.disaster_sns_name_array );
		ArrayAdapter<String> adapter = new SnsServiceAdapter( getActivity(), snsNames );
		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		snsServiceSpinner.setAdapter( adapter );
		snsServiceSpinner.setOnItemSelectedListener( this );
		snsServiceSpinner.setSelection( 0 );
		
		//UI表示処理の後にSNSに関連する値を設定できるようにする
		isViewReady = true;
		// The flag is cleared before the restore call so the buffered values are applied only
		// once. Because isViewReady is already true, the call writes straight to the views.
		if( hasPendingValues ){
			hasPendingValues = false;
			restoreSnsIdState( pendingSnsService, pendingServiceName, pendingSnsId );
		}
		// This runs after the buffered restore, so on recreation the user's last input replaces
		// values passed in earlier.
		if( savedInstanceState != null ){
			restoreSnsIdState( savedInstanceState.getInt( "SNS_SERVICE_CODE" ), savedInstanceState.getString( "SNS_SERVICE_NAME_FOR_OTHER" ), savedInstanceState.getString( "SNS_ID" ) );
		}
		
		return view;
	}
	
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		//not ready
		isViewReady = false;
	}
	
	
	@Override
	public void onNothingSelected( AdapterView<?> parent ){}

	@Override
	public void onItemSelected( AdapterView<?> parent, View view,int position, long id ){
		// Only position 1 needs the free-text name, so the name box is hidden for every other
		// choice.
		otherServiceNameEdit.setVisibility( position == 1 ? View.VISIBLE : View.GONE );
	}
	
	
	@Override
	public void onSaveInstanceState( Bundle outState ){
		super.onSaveInstanceState( outState );
		//現在入力しているSNS関連情報を保持する
		outState.putInt( "SNS_SERVICE_CODE", snsServiceSpinner.getSelectedItemPosition() );
		outState.putString( "SNS_SERVICE_NAME_FOR_OTHER", otherServiceNameEdit.getText().toString() );
		outState.putString( "SNS_ID", snsIdEdit.getText().toString() );
	}
}
