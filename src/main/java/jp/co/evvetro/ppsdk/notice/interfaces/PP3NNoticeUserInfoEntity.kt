package jp.co.evvetro.ppsdk.notice.interfaces

/**
 * The user information of the user-info API: geo area tag ids of the user's home, work and other
 * places, and the member group ids. A list is null when the answer lacks it.
 */
class PP3NNoticeUserInfoEntity(
    val home: List<String>?,
    val work: List<String>?,
    val other: List<String>?,
    val memberGroupId: List<String>?
)
