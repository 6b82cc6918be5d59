package jp.co.evvetro.ppsdk.core.interfaces

/**
 * ログDBの1行
 */
class PP3CLogDBEntity(
    val id: Long,
    val logType: String,
    val log: String,
    val immediate: Boolean,
    val created: String
)
