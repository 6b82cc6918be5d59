/*
 * Temporary S3 credentials and their expiration, all nullable; updateS3Token takes a JSONObject to
 * set them from.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import org.json.JSONObject

interface PP3CS3TokenAccessorIF {
    var accessKeyId: String?

    var sessionToken: String?

    var secretAccessKey: String?

    var expiration: String?

    fun updateS3Token(s3Token: JSONObject)
}
