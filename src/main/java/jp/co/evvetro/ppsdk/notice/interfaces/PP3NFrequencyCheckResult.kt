package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * Result of a frequency check. Each limit is null when it is not set, false when it was checked
 * and let the notice through, true when it held the notice back; checkResult is true when no
 * limit held it back.
 */
class PP3NFrequencyCheckResult {
    var checkResult: Boolean = true
    var ngTimeLimit: Boolean? = null
    var appDailyPushLimit: Boolean? = null
    var appPushIntervalLimit: Boolean? = null
    var noticePushLimit: Boolean? = null
    var noticePushIntervalLimit: Boolean? = null
    var pushAfterOpenLimit: Boolean? = null
}
