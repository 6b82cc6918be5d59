/*
 * generateDebugLog checks the enabled flag that updateState sets, then the level gates, wraps the
 * message in a numbered JSON log and hands it to the log database. storeErrorLog and
 * storeErrorHandlerLog send errors through it, the second from the uncaught-exception handler that
 * setupCallback installs. The log_idx number comes from a counter in shared preferences,
 * incremented under a lock on the preferences accessor.
 */
package jp.co.evvetro.ppsdk.core.debuglog

import android.os.HandlerThread
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject

/**
 * Builds the "debug" log. Errors are always stored while the SDK works; debug-level messages only
 * when a debug library is present (debugVer set) or the build type is "debug". Every message also
 * goes to logcat.
 */
class DebugLogGenerator(private val sdkContext: PP3CSDKContextIF) : PP3CDebugLogGeneratorIF {

    companion object {
        private const val TAG = "PPSDK3"
        /**
         * An uncaught exception is stored only if some stack frame's class name starts with this
         * prefix.
         */
        private const val SDK_PACKAGE = "jp.co.evvetro.ppsdk"
    }

    /** SDKが稼働中か（updateStateで更新） */
    @Volatile
    var enabled = false

    /**
     * Returns the stored row id, or -1 when logging is disabled or a non-error message is filtered
     * out; a null level goes to logcat at debug and is stored as LEVEL_DEBUG.
     */
    override fun generateDebugLog(level: String?, message: String?, throwable: Throwable?): Long {
        val isError = level == PP3CDebugLogGeneratorIF.LEVEL_ERROR
        if (isError) Log.e(TAG, message ?: "", throwable) else Log.d(TAG, message ?: "", throwable)
        // Checked after the logcat call, so a disabled SDK still prints each message.
        if (!enabled) return -1
        val appSetting = sdkContext.appSettingAccessor
        if (!isError && appSetting.debugVer == null && appSetting.buildType != "debug") return -1

        val prefs = sdkContext.sharePreferenceAccessor
        // The read-increment-write is atomic only among callers that lock this same object; an
        // absent key gives 1 for the first log.
        val logIdx = synchronized(prefs) {
            val next = prefs.getInt("log_idx", 0) + 1
            prefs.putInt("log_idx", next)
            next
        }
        val log = JSONObject().apply {
            put("type", "debug")
            put("time", System.currentTimeMillis())
            put("log_idx", logIdx)
            put("debug", JSONObject().apply {
                put("level", level ?: PP3CDebugLogGeneratorIF.LEVEL_DEBUG)
                put("message", message)
                throwable?.let { put("stack_trace", stackTrace(it)) }
            })
        }
        // Errors pass true as registerLog's flag, other levels false.
        return sdkContext.logDBAccessor.registerLog("debug", log.toString(), isError)
    }

    override fun storeErrorLog(throwable: Throwable) {
        generateDebugLog(PP3CDebugLogGeneratorIF.LEVEL_ERROR, throwable.toString(), throwable)
    }

    override fun storeErrorHandlerLog(throwable: Throwable) {
        generateDebugLog(PP3CDebugLogGeneratorIF.LEVEL_ERROR, "uncaught: $throwable", throwable)
    }

    override fun updateState(sdkThread: HandlerThread) {
        enabled = when (sdkContext.ppsdkStateAccessor.pPSdkState) {
            PP3CPPSdkState.STOP -> false
            else -> true
        }
    }

    /**
     * Stores uncaught exceptions thrown from SDK code as error logs, then hands them on to the
     * handler that was there before.
     */
    override fun setupCallback() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (throwable.stackTrace.any { it.className.startsWith(SDK_PACKAGE) }) {
                // Storage failures are swallowed so the previous handler still gets the exception.
                try {
                    storeErrorHandlerLog(throwable)
                } catch (e: Exception) {
                }
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    private fun stackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
