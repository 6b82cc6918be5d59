/*
 * Comment timeline for the disaster map: a comment's spot is fetched and parsed with the disaster
 * GeoObjectParser, then opened in DisasterSpotInfoActivity.
 */
package com.lanrelia.disaster;

import android.content.Intent;
import android.util.Log;

import com.lanrelia.geoobjectmap.AppExceptions.ServerErrorException;
import com.lanrelia.geoobjectmap.AppExceptions.TooManyGeoObjectsException;
import com.lanrelia.geoobjectmap.GeoObject;
import com.lanrelia.geoobjectmap.TimelineActivity;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Timeline of the newest comments on all disaster spots; a comment's spot opens in the disaster
 * info screen.
 */
public class DisasterTimelineActivity extends TimelineActivity {

	@Override
	protected GeoObject analyzeGeoObjectXML( InputStream is ) throws ServerErrorException {
		GeoObject geoObject = null;
		try{
			List<GeoObject> geoObjects = GeoObjectParser.parseGeoObjects( is );
			// Zero or more than one parsed spot leaves geoObject null, which the caller receives
			// as no spot.
			if( geoObjects.size() == 1 ) geoObject = geoObjects.get( 0 );
		}catch( TooManyGeoObjectsException | XmlPullParserException e ){
			// Logged rather than thrown, so a bad reply gives null.
			Log.w( getClass().getSimpleName(), "Failed to parse geo object XML", e );
		}catch( InterruptedException e ){
			// Sets the interrupt flag again so cancellation stays visible to code further up the
			// thread.
			Thread.currentThread().interrupt();
		}
		return geoObject;
	}

	@Override
	protected Intent getIntentToShowInfoActivity(){
		return new Intent( this, DisasterSpotInfoActivity.class );
	}
}
