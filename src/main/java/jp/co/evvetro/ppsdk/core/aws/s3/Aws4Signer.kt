/*
 * Computes an AWS Signature Version 4 Authorization value for one request. computeSignature adds
 * x-amz-date, Host and an optional security token to the caller's header map. It then builds a
 * canonical request, hashes it into a string to sign, and signs that with a key derived by chained
 * HMAC-SHA256. The map is changed in place, so the caller must send those added headers.
 */
package jp.co.evvetro.ppsdk.core.aws.s3

import android.text.TextUtils
import java.net.URL
import java.util.Date

/**
 * AWS4の署名を行う.
 */
internal class Aws4Signer(endpointUrl: URL, httpMethod: String, serviceName: String, regionName: String) : SigningRequest(endpointUrl, httpMethod, serviceName, regionName) {

    /**
     * Headers are added before canonicalization so that date, host and token are signed; one now
     * value feeds both timestamp and scope date, so the two cannot disagree across midnight.
     */
    fun computeSignature(headers: MutableMap<String, String>, queryParameters: Map<String, String>, bodyHash: String, awsAccessKey: String, awsSecretKey: String, sessionToken: String): String {
        val now = Date()
        val datetime = timestampFormat.format(now)
        headers["x-amz-date"] = datetime

        // ポート指定がある場合はHostヘッダーに付与する
        var hostHeader = endpoint.host
        val port = endpoint.port
        if (port > -1) {
            hostHeader += ":$port"
        }
        headers["Host"] = hostHeader

        // An empty token adds no header, so x-amz-security-token is signed only when a token is
        // supplied.
        if (!TextUtils.isEmpty(sessionToken)) headers["x-amz-security-token"] =
            sessionToken

        val canonicalizedHeaderNames = signedHeaders(headers)
        val canonicalizedHeaders = canonicalHeaders(headers)
        val canonicalizedQueryParameters = canonicalQueryString(queryParameters)

        // 正規化されたリソースパス(パスが無い場合は"/")
        var resourcePath = "/"
        val path = endpoint.path
        if (path != null && path.isNotEmpty()) {
            val encodedPath = encodeUriComponent(path, true)
            // A leading slash is ensured, so an encoded "a/b" becomes "/a/b".
            resourcePath = if (encodedPath.startsWith("/")) encodedPath else "/$encodedPath"
        }
        val canonicalRequest = StringBuilder(httpMethod)
            .append("\n")
            .append(resourcePath)
            .append("\n")
            .append(canonicalizedQueryParameters)
            .append("\n")
            .append(canonicalizedHeaders)
            .append("\n")
            .append(canonicalizedHeaderNames)
            .append("\n")
            .append(bodyHash).toString()

        val signingDate = dateFormat.format(now)
        val scope = "$signingDate/$regionName/$serviceName/aws4_request"
        val stringToSign = StringBuilder("AWS4")
            .append("-")
            .append("HMAC-SHA256")
            .append("\n")
            .append(datetime)
            .append("\n")
            .append(scope)
            .append("\n")
            .append(toHex(sha256(canonicalRequest)))
            .toString()

        // 署名キーの導出: 日付 -> リージョン -> サービス -> "aws4_request"
        val secretKey = ("AWS4" + awsSecretKey).toByteArray(Charsets.UTF_8)
        // Each HMAC is keyed by the previous result, binding the key to date, region and service
        // in that order.
        val dateKey = hmacSha(signingDate, secretKey, "HmacSHA256")
        val regionKey = hmacSha(regionName, dateKey, "HmacSHA256")
        val serviceKey = hmacSha(serviceName, regionKey, "HmacSHA256")
        val signingKey = hmacSha("aws4_request", serviceKey, "HmacSHA256")

        val signature = hmacSha(stringToSign, signingKey, "HmacSHA256")

        // scope repeats the date, region and service used for the key, and the verifier must match
        // it.
        val auth = "Credential=" + awsAccessKey + "/" + scope
        val authHeaderValue =
            "AWS4-HMAC-SHA256" + ' ' + auth + ", " + "SignedHeaders=" + canonicalizedHeaderNames + ", " + "Signature=" + toHex(
                signature
            )

        return authHeaderValue
    }
}
