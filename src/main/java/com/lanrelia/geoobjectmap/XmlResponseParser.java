/*
 * Scans an XML server response for the first element that settles the outcome. Pull events are
 * read in document order, and the scan stops at the first success element or the first error
 * element carrying error_code, so later content is never read. The interrupt flag is checked
 * before every event, which lets a caller cancel a long parse.
 */
package com.lanrelia.geoobjectmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResponseParser {
	/**
	 * サーバーからのXML形式のレスポンスデータを解析します。
	 *
	 * @return successの場合は<code>null</code>、エラーの場合はエラーコード、どちらでもない場合は"unknown"
	 */
	public static String parseErrorCode(InputStream is) throws InterruptedException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Thread.interrupted clears the flag as it tests it, so the thrown
			// InterruptedException carries the cancellation instead.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			try {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Names are matched exactly at any depth. A success element that appears
					// before any qualifying error element wins.
					if ("success".equals(name)) {
						return null;
					} else if ("error".equals(name)) {
						String errorCode = parser.getAttributeValue(null, "error_code");
						// An error element without error_code is passed over and scanning
						// continues, so such a response can end in "unknown".
						if (errorCode != null) {
							return errorCode;
						}
					}
				}
				eventType = parser.next();
			} catch (IOException e) {
				// I/O failures are rethrown as XmlPullParserException, keeping the method's
				// declared exceptions to those two.
				throw new XmlPullParserException(e.getMessage());
			}
		}

		return "unknown";
	}
}
