/*
 * Turns an XML response stream into a list of disaster geo objects. parseGeoObjects walks the pull
 * parser event by event, builds one DisasterGeoObject from the attributes of each geo_object start
 * tag, and adds picture tags to the most recently added object. An error tag ends parsing with an
 * exception. The next helper advances the parser and rewraps I/O failures, so the loop throws only
 * parse errors. The thread's interrupt flag is checked before each event, so a cancelled load
 * stops with InterruptedException.
 */
package com.lanrelia.disaster;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.lanrelia.geoobjectmap.AnimatedImageItem;
import com.lanrelia.geoobjectmap.GeoObject;

import com.lanrelia.geoobjectmap.AppExceptions.ServerErrorException;
import com.lanrelia.geoobjectmap.AppExceptions.TooManyGeoObjectsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GeoObjectParser {
	
	static List<GeoObject> parseGeoObjects(InputStream stream) throws ServerErrorException, TooManyGeoObjectsException, InterruptedException, XmlPullParserException {
		List<GeoObject> geoObjects = new ArrayList<GeoObject>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, "UTF-8");
		// The loop handles the current event first without advancing, then moves on through next
		// until END_DOCUMENT; only START_TAG events are acted on.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = next(parser)) {
			// Thread.interrupted clears the flag as it reads it, so the cancel is carried by the
			// thrown InterruptedException instead of the flag.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("geo_object".equals(name)) {
						DisasterGeoObject geoObject = new DisasterGeoObject();
						geoObject.name = parser.getAttributeValue(null, "coordinate_id");
						geoObject.title = parser.getAttributeValue(null, "name");
						// Numeric attributes have no fallback: a missing or malformed value makes
						// parseDouble or parseInt throw a runtime exception, which nothing here
						// catches, so the whole parse fails instead of skipping the object.
						double latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
						double longitude = Double.parseDouble(parser.getAttributeValue(null, "lng"));
						geoObject.position = new LatLng(latitude, longitude);
						geoObject.rating = Double.parseDouble(parser.getAttributeValue(null, "reputation_avg"));
						geoObject.ratingCount1 = Integer.parseInt(parser.getAttributeValue(null, "reputation_1"));
						geoObject.ratingCount2 = Integer.parseInt(parser.getAttributeValue(null, "reputation_2"));
						geoObject.ratingCount3 = Integer.parseInt(parser.getAttributeValue(null, "reputation_3"));
						geoObject.ratingCount4 = Integer.parseInt(parser.getAttributeValue(null, "reputation_4"));
						geoObject.ratingCount5 = Integer.parseInt(parser.getAttributeValue(null, "reputation_5"));
						geoObject.memo = parser.getAttributeValue(null, "memo");
						geoObject.personName = parser.getAttributeValue(null, "person_name");
						geoObject.address = parser.getAttributeValue(null, "address");
						geoObject.phoneNumber = parser.getAttributeValue(null, "phone_number");
						geoObject.phoneNumber2 = parser.getAttributeValue(null, "phone_number_2");
						geoObject.snsService = Integer.parseInt(parser.getAttributeValue(null, "sns_service"));
						geoObject.snsServiceNameForOther = parser.getAttributeValue(null, "sns_service_name_for_other");
						geoObject.snsId = parser.getAttributeValue(null, "sns_id");
						geoObject.mailAddress = parser.getAttributeValue(null, "mail_address");
						geoObject.genre = Integer.parseInt(parser.getAttributeValue(null, "genre"));
						geoObject.lookingFor = parser.getAttributeValue(null, "looking_for");
						geoObject.remarks = parser.getAttributeValue(null, "remarks");
						geoObject.updatedTime = parser.getAttributeValue(null, "updated_time");
						geoObject.createdTime = parser.getAttributeValue(null, "created_time");
						geoObject.latestComment = parser.getAttributeValue(null, "latest_comment");
						geoObjects.add(geoObject);
					} else if ("picture".equals(name)) {
						// A picture belongs to the last geo object when their coordinate ids match
						try {
							AnimatedImageItem image = new AnimatedImageItem();
							image.label = parser.getAttributeValue(null, "picture_id");
							image.subtitle = parser.getAttributeValue(null, "coordinate_id");
							parser.getAttributeValue(null, "comment_id");
							image.imageName = parser.getAttributeValue(null, "picture_file_name");
							parser.getAttributeValue(null, "picture_date");
							// Before any geo_object has been read, get(-1) throws and the empty
							// catch drops the picture; a picture whose coordinate_id differs from
							// the last object's name is dropped as well.
							GeoObject geoObject = geoObjects.get(geoObjects.size() - 1);
							if (geoObject.name.equals(image.subtitle)) {
								if (geoObject.pictures == null) {
									geoObject.pictures = new ArrayList<AnimatedImageItem>();
								}
								geoObject.pictures.add(image);
							}
						} catch (Exception e) {}
					} else if ("error".equals(name)) {
						String errorCode = parser.getAttributeValue(null, "error_code");
						// Only too_many_geo_objects gets its own exception type; any other code,
						// including a missing one (null), becomes a ServerErrorException carrying
						// that code.
						if ("too_many_geo_objects".equals(errorCode)) {
							throw new TooManyGeoObjectsException();
						} else {
							throw new ServerErrorException(errorCode);
						}
					}
					break;
			}
		}
		// A document with no geo_object tags yields an empty list, not null.
		return geoObjects;
	}

	// Reports read failures as parse errors
	private static int next(XmlPullParser parser) throws XmlPullParserException {
		try {
			return parser.next();
		} catch (IOException e) {
			// Only the I/O exception's message is kept; its original exception is not attached.
			throw new XmlPullParserException(e.getMessage());
		}
	}
}
