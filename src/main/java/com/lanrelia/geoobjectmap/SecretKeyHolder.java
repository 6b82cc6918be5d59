/*
 * Holds a secret key as US-ASCII bytes in a public static constant.
 */
package com.lanrelia.geoobjectmap;

import java.nio.charset.StandardCharsets;

public class SecretKeyHolder {
	public static final byte[] keyBytes = "YOUR_SECRET_KEY".getBytes(StandardCharsets.US_ASCII);
}
