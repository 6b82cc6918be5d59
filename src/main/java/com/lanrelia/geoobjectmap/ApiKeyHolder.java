/*
 * Holds an API key as US-ASCII bytes in a public static constant.
 */
package com.lanrelia.geoobjectmap;

import java.nio.charset.StandardCharsets;

public class ApiKeyHolder {
	public static final byte[] keyBytes = "YOUR_API_KEY".getBytes(StandardCharsets.US_ASCII);
}
