/*
 * Debug and error logging contract: generateDebugLog takes a nullable level string, for which the
 * companion defines LEVEL_DEBUG and LEVEL_ERROR, and returns a Long.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CDebugLogGeneratorIF {
    fun generateDebugLog(level: String?, message: String?, throwable: Throwable?): Long

    fun storeErrorLog(throwable: Throwable)

    fun storeErrorHandlerLog(throwable: Throwable)

    fun updateState(sdkThread: HandlerThread)

    fun setupCallback()

    companion object {
        const val LEVEL_DEBUG = "debug"
        const val LEVEL_ERROR = "error"
    }
}
