/*
 * Provides the multi-choice genre filter for searching. getDefaultItems builds the check items,
 * addGenreParam turns the checked ones into one comma-separated "genre" parameter, and
 * onCreateView locks the AND/OR option.
 */
package com.lanrelia.disaster;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lanrelia.geoobjectmap.CheckItem;
import com.lanrelia.geoobjectmap.CheckableListFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

//複数選択リスト
public class GenreSearchFragment extends CheckableListFragment{
	
	@Override
	protected String getTitle(){
		return getString( R.string.genre );
	}
	
	@Override
	protected List<CheckItem> getDefaultItems(){
		String[] itemStrs = getResources().getStringArray( R.array.disaster_genre_array_for_searching );
		final int COUNT = itemStrs.length;
		// Each item's value is its original array index. Index 0 is then moved to the end. Example
		// with five entries: the order becomes 1,2,3,4,0, with 1, 2 and 3 unchecked and 4 and 0
		// checked.
		List<CheckItem> retItems = new ArrayList<CheckItem>( COUNT );
		
		for( int i=0; i<COUNT; ++i ){
			CheckItem check = new CheckItem( itemStrs[i], null, String.valueOf( i ) );
			retItems.add( check );
			check.checked = !( i==1 || i==2 || i==3 );
		}
		
		retItems.add( retItems.remove( 0 ) );
		
		return retItems;
	}
	
	public void addGenreParam( List<BasicNameValuePair> postList ){
		// This walks the items in list order. Example: with only 4 and 0 checked, the text builds
		// as "4,0," and then loses the trailing comma. If nothing is checked, the parameter is
		// "-1".
		StringBuilder value = new StringBuilder();
		for( CheckItem item : items )
			if( item.checked )	value.append( item.value + "," );
		if( value.length() == 0 )
			postList.add( new BasicNameValuePair( getParamName(), "-1" ) );
		else {
			if( value.length() > 1 && value.substring( value.length()-1, value.length() ).equals( "," ) )
				value.deleteCharAt( value.length()-1 );
			if( value.length() > 0 )
				postList.add( new BasicNameValuePair( getParamName(), value.toString() ) );
		}
	}
	
	protected String getParamName(){
		return "genre";
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		View view = super.onCreateView( inflater, container, savedInstanceState );
		//「AND/OR」チェックボックスを無効化
		CheckBox check = (CheckBox)view.findViewById( R.id.fragment_2stateORSearch_chbox_2StateORoptions );
		// The box is set to checked before it is hidden, so its state stays fixed whatever it held
		// before.
		check.setChecked( true );
		check.setVisibility( View.GONE );
		return view;
	}
}
