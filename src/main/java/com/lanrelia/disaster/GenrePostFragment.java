/*
 * Provides the single-choice genre spinner for posting: the title, the "genre" parameter, the
 * items from disaster_genre_array_for_posting, and a default index of 0.
 */
package com.lanrelia.disaster;

import com.lanrelia.geoobjectmap.SpinnerFragment;

//単一選択リスト
public class GenrePostFragment extends SpinnerFragment{
	
	@Override
	protected String getTitle(){
		return getString( R.string.genre );
	}
	
	@Override
	protected String getParamName(){
		return "genre";
	}
	
	@Override
	protected int getDefaultIndex() {
		return 0;
	}

	@Override
	protected String[] getItems(){
		return getResources().getStringArray( R.array.disaster_genre_array_for_posting );
	}
}
