package jp.co.evvetro.ppsdk.notice.interfaces

interface PP3NNoticeUserInfoAccessorIF {
    /** Stores the user-info API's answer; false when it is not a user-info JSON object. */
    fun setUserInfo(userInfo: String): Boolean

    fun getUserInfo(): PP3NNoticeUserInfoEntity?
}
