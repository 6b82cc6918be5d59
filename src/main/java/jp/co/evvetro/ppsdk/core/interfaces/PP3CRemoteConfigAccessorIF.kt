/*
 * Remote config with its S3 key and time; getValue reads a path such as
 * log.period_log_create_flag, with a default.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CRemoteConfigAccessorIF {
    var s3key: String?

    var updateTime: Long

    fun <T> getValue(jsonpath: String, kclass: Class<T>, defValue: T?): T?

    fun updateRemoteConfig(s3key: String, updateTime: Long, appconfig: String)
}
