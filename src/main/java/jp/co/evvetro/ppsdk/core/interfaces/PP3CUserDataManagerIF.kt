package jp.co.evvetro.ppsdk.core.interfaces

import java.io.IOException
import java.util.HashMap

interface PP3CUserDataManagerIF {
	/**
	 * Setting or clearing segments may throw IOException. The reads do not declare it.
	 */
	@Throws(IOException::class)
	fun setUserSegment(key: String, value: String)

	@Throws(IOException::class)
	fun clearUserSegmentAll()

	fun getUserSegment(key: String): String?

	fun getUserSegmentAll(): HashMap<String, String>

	/**
	 * Each value is written through a setter and read back as a nullable property.
	 */
	fun setDeviceToken(deviceToken: String)

	val deviceToken: String?

	fun setPushMemberId(pushMemberId: String)

	val pushMemberId: String?

	fun setLogLinkId(logLinkId: String)

	val logLinkId: String?
}
