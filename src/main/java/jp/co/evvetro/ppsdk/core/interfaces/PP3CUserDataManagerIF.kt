package jp.co.evvetro.ppsdk.core.interfaces

import java.io.IOException
import java.util.HashMap

interface PP3CUserDataManagerIF {
	/**
	 * Setting or clearing segments may throw IOException. The reads do not declare it.
	 */
	@Throws(IOException::class)
	fun setUserSegment(key: String, value: String?)

	@Throws(IOException::class)
	fun clearUserSegmentAll()

	fun getUserSegment(key: String): String?

	fun getUserSegmentAll(): HashMap<String, String>

	/**
	 * Each value is written through a setter (null clears it) and read back through a getter.
	 */
	fun setDeviceToken(deviceToken: String?)

	fun getDeviceToken(): String?

	fun setPushMemberId(pushMemberId: String?)

	fun getPushMemberId(): String?

	fun setLogLinkId(logLinkId: String?)

	fun getLogLinkId(): String?
}
