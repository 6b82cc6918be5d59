/*
 * Extends the core library context with every accessor and manager the notice module uses: notice
 * and event databases, state, user info, frequency control, resources, notification processing and
 * log generation, so components reach each other through this one context.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF

interface PP3NNoticeContextIF: PP3CLibraryContextIF {
    val noticeDBAccessor: PP3NNoticeDBAccessorIF
    val noticeEventDBAccessor: PP3NNoticeEventDBAccessorIF
    val noticeStateAccessor: PP3NNoticeStateAccessorIF
    val noticeUserInfoAccessor: PP3NNoticeUserInfoAccessorIF
    val appFrequencyAccessor: PP3NAppFrequencyAccessorIF
    val frequencyController: PP3NFrequencyControllerIF
    val noticeResourceManager: PP3NNoticeResourceManagerIF
    val notificationProcManager: PP3NNotificationProcManagerIF
    val noticeLogGenerator: PP3NNoticeLogGeneratorIF
}
