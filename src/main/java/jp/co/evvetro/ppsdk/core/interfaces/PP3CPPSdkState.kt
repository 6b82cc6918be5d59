/*
 * Six states; DebugLogGenerator turns storing off only in STOP.
 */
package jp.co.evvetro.ppsdk.core.interfaces

/**
 * SDKのステータス
 */
enum class PP3CPPSdkState {
    INIT,
    START,
    STOP,
    LOADING,
    REMOTE_STOP,
    WORK
}
