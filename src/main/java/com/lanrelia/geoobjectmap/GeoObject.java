/*
 * Holds the display data for one map point: title, position, an average rating with five separate
 * rating counts, pictures, the map marker and the latest comment. toSnapshot copies the fields
 * into a GeoObjectSnapshot, which implements Serializable, drops the marker, comment, owner and
 * website, and splits the position into plain latitude and longitude. The outer class and the
 * snapshot both sum the five counts into a total.
 */
package com.lanrelia.geoobjectmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;
import java.util.List;

public class GeoObject
{
	public String name;
	public String title;
	public LatLng position;
	public double rating;
	public int ratingCount1;
	public int ratingCount2;
	public int ratingCount3;
	public int ratingCount4;
	public int ratingCount5;
	public String ownerName;
	public String website;
	public String thumbnailUrl;
	public List<AnimatedImageItem> pictures;
	public Marker marker;
	public String latestComment;
	/**
	 * Starts at -1 and is copied unchanged into the snapshot.
	 */
	public int likesCount = -1;

	/**
	 * Serializable copy with the position flattened to latitude and longitude and no marker. The
	 * pictures list is the same instance as the source's, not a copy.
	 */
	public static class GeoObjectSnapshot implements Serializable
	{
		private static final long serialVersionUID = 6923790451555989965L;

		/**
		 * Starts from 0, so if every count is zero or below the result is 0. Example: counts 3, 0,
		 * 7, 2, 1 give 7.
		 */
		public int getMaxRatingCount()
		{
			int max = 0;
			int[] counts = new int[]{ratingCount1, ratingCount2, ratingCount3, ratingCount4, ratingCount5};
			for(int count : counts)
			{
				if(max < count)
					max = count;
			}
			return max;
		}

		/**
		 * Same sum as the outer getTotalCount. For example, counts 2, 0, 5, 1, 4 give 12. Very
		 * large counts can overflow int.
		 */
		public int getTotalCount()
		{
			return ratingCount1 + ratingCount2 + ratingCount3 + ratingCount4 + ratingCount5;
		}

		public String name;
		public String title;
		public double latitude;
		public double longitude;
		public double rating;
		public int ratingCount1;
		public int ratingCount2;
		public int ratingCount3;
		public int ratingCount4;
		public int ratingCount5;
		public String thumbnailUrl;
		public List<AnimatedImageItem> pictures;
		public int likesCount = -1;

		public GeoObjectSnapshot(GeoObject geoObject)
		{
			name = geoObject.name;
			title = geoObject.title;
			// The source position must be set, or this line throws NullPointerException.
			latitude = geoObject.position.latitude;
			longitude = geoObject.position.longitude;
			rating = geoObject.rating;
			ratingCount1 = geoObject.ratingCount1;
			ratingCount2 = geoObject.ratingCount2;
			ratingCount3 = geoObject.ratingCount3;
			ratingCount4 = geoObject.ratingCount4;
			ratingCount5 = geoObject.ratingCount5;
			thumbnailUrl = geoObject.thumbnailUrl;
			pictures = geoObject.pictures;
			likesCount = geoObject.likesCount;
		}
		/**
		 * The most recent picture is the last list element. Returns null for a null or empty list.
		 */
		public String getLatestPictureName()
		{
			return pictures != null && pictures.size() > 0 ? pictures.get(pictures.size() - 1).imageName : null;
		}
	}

	public int getTotalCount()
	{
		return ratingCount1 + ratingCount2 + ratingCount3 + ratingCount4 + ratingCount5;
	}

	public GeoObjectSnapshot toSnapshot()
	{
		return new GeoObjectSnapshot(this);
	}
}
