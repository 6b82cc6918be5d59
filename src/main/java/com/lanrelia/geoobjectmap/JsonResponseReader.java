/*
 * Reads a whole UTF-8 stream line by line and parses it as one JSON object, closing the reader,
 * and with it the stream, afterwards even when reading or parsing fails.
 */
package com.lanrelia.geoobjectmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseReader {
	public static JSONObject readJsonObject(InputStream inputStream) throws IOException, JSONException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();
			String buffer;
			while ( (buffer = in.readLine()) != null ) {
				// readLine drops line terminators, so lines are joined with no separator between
				// them.
				stringBuilder.append(buffer);
			}
			String text = stringBuilder.toString();
			return new JSONObject(text);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception ignore) {}
			}
		}
	}
}
