/*
 * Object store access: listObjects takes a prefix and a nullable continuation token; getObject may
 * return null.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CS3ResourceAccessorIF {
	fun listObjects(prefix: String, continuationToken: String?): PP3CListObjectsV2Output?

	fun getObject(key: String): String?
}
