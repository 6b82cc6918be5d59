package com.lanrelia.geoobjectmap;

import android.text.TextUtils;

/**
 * In-memory copy of one stamp row. The fields are public and mutable.
 */
public class Stamp {

    public long id;
    public String coordinateId;
    public String name;
    public String topPictureThumbnailFileName;
    public long stampTime;

    public Stamp(long id, String coordinateId, String name, String topPictureThumbnailFileName, long stampTime) {
        this.id = id;
        this.coordinateId = coordinateId;
        this.name = name;
        this.topPictureThumbnailFileName = topPictureThumbnailFileName;
        this.stampTime = stampTime;
    }

    /**
     * Matches when the coordinate id equals geoObject.name, name equals title, and the thumbnail
     * equals the image of the last picture. With no pictures, that image counts as null, and two
     * nulls compare equal.
     */
    public boolean matches(GeoObject.GeoObjectSnapshot geoObject) {
        if(geoObject == null) {
            return false;
        }
        String thumbnailName = null;
        if(geoObject.pictures != null && geoObject.pictures.size() > 0) {
            thumbnailName = geoObject.pictures.get(geoObject.pictures.size() - 1).imageName;
        }
        return TextUtils.equals(coordinateId, geoObject.name)
                && TextUtils.equals(name, geoObject.title)
                && TextUtils.equals(topPictureThumbnailFileName, thumbnailName);
    }
}
