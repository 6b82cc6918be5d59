/*
 * Turns the XML reply to a geo object like into a GeoObjectLikeResult, walking start tags with a
 * pull parser: error tags update the error code, and the first success tag supplies coordinate_id
 * and the likes_of_geo_object count and ends the loop.
 */
package com.lanrelia.geoobjectmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoObjectLikeParser  {
	public static class GeoObjectLikeResult {
		public String errorCode;  // null if success
		public String coordinateId;
		public Integer likesCount;

	}
	/**
	 * Only a success tag stops parsing, and it leaves errorCode null. If the document ends first
	 * and no error code was read, errorCode is set to "unknown".
	 */
	public static GeoObjectLikeResult parseGeoObjectLikeResponse(InputStream inputStream)
			throws InterruptedException, XmlPullParserException {
		GeoObjectLikeResult result = new GeoObjectLikeResult();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType;
		eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Polled on every event; throwing InterruptedException lets a cancelled background
			// task abandon a slow stream.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					if ("success".equals(tagName)) {
						String likesCount = parser.getAttributeValue(null, "likes_of_geo_object");
						result.errorCode = null;
						result.coordinateId = parser.getAttributeValue(null, "coordinate_id");
						// Null when the attribute is absent; a non-integer string raises
						// NumberFormatException, which the method does not catch.
						result.likesCount = (likesCount != null ? Integer.parseInt(likesCount) : null);
						break;
					} else if ("error".equals(tagName)) {
						String errorCode = parser.getAttributeValue(null, "error_code");
						if (errorCode != null) {
							result.errorCode = errorCode;
						}
					}
				}
				eventType = parser.next();
			}
			catch (IOException e) {
				// Read errors from next() surface as XmlPullParserException, so callers handle
				// only the two declared exceptions.
				throw new XmlPullParserException(e.getMessage());
			}
		}
		if (eventType == XmlPullParser.END_DOCUMENT && result.errorCode == null)
			result.errorCode = "unknown";
		return result;
	}
}
