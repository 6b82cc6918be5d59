package jp.co.evvetro.ppsdk.core.util

import android.content.Context

/**
 * プラットフォーム（アプリ）の識別名
 */
object PlatformInfo {
    /** The app's package name, as in the S3 path "android/<package>". */
    fun getPlatformName(context: Context): String = context.packageName
}
