package jp.co.evvetro.ppsdk.core.interfaces

/**
 * JSONから取得した値（キーの有無、null値か、値）
 */
data class PP3CJsonValue<T>(val isKeyExist: Boolean, val isNull: Boolean, val value: T)
