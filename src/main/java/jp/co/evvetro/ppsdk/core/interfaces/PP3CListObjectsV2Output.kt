/*
 * A mutable page of listing results; s3Data is never reassigned, so it is filled in place.
 */
package jp.co.evvetro.ppsdk.core.interfaces

/**
 * S3 ListObjectsV2 の結果
 */
class PP3CListObjectsV2Output {
    var prefix: String? = null

    var nextContinuationToken: String? = null

    var isTruncated: Boolean = false

    val s3Data: ArrayList<PP3CS3DataEntity> = ArrayList()
}
