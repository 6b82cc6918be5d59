/*
 * User IDs, tokens and ad settings, where only uuid is non-null, plus a string segment map whose
 * writes and clearing may throw IOException.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import java.io.IOException

interface PP3CUserDataAccessorIF {
    var logLinkId: String?

    var pushMemberId: String?

    var uuid: String

    var olduuid: String?

    var deviceToken: String?

    var adid: String?

    var adTrackingLimit: Boolean?

    fun getUserSegment(key: String): String?

    fun getUserSegmentAll(): HashMap<String, String>

    @Throws(IOException::class)
    fun setUserSegment(key: String, value: String?)

    @Throws(IOException::class)
    fun clearUserSegmentAll()
}
