package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * Whether the notice library works now (SDK state, the app's notice flag, remote push.stop).
 * Written in Java so that Kotlin callers may use both getNoticeState() and .noticeState.
 */
public interface PP3NNoticeStateAccessorIF {
    boolean getNoticeState();
}
