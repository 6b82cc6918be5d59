/*
 * Stores user data (device token, log link id, push member id, user segments) through the
 * accessor, and on each real change bumps a version counter and queues a sync on the executor. The
 * sync compares that version with the last synced one and, when they differ, generates a user log
 * and asks the log sender to send RT logs. Reads go straight to the accessor.
 */
package jp.co.evvetro.ppsdk.core.control

import java.io.IOException
import java.util.concurrent.ExecutorService
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkStateAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataManagerIF
import jp.co.evvetro.ppsdk.core.userlog.UserLogGenerator

/*
 * [PP3CUserDataManagerIF] の実装クラス
 */
class UserDataManager(
    private val userLogGenerator: UserLogGenerator,
    private val userDataAccessor: PP3CUserDataAccessorIF,
    private val logSenderManager: PP3CLogSenderManagerIF,
    internal val ppSdkStateAccessor: PP3CPPSdkStateAccessorIF,
) : PP3CUserDataManagerIF {
    // ユーザデータの同期処理を実行するワーカスレッド
    internal var executor: ExecutorService? = null

    // ユーザデータ(DeviceToken/LogLinkId/PushMemberId/UserSegment)のバージョン
    private var dataVersion: Long = 0
    // 同期済みのユーザデータバージョン
    private var syncedVersion: Long = 0

    // ユーザデータ更新サービスの許可フラグ
    internal var enabled: Boolean = true

    /**
     * With a null executor nothing is queued, but the raised dataVersion stays pending until a
     * later change schedules a sync.
     */
    private fun scheduleSync() {
        executor?.execute { doSync(this) }
    }

    companion object {

        /**
         * Runs on the executor thread with the manager passed in explicitly. Queued tasks
         * coalesce: with dataVersion 3 and syncedVersion 1, the first task generates and sends
         * once and records 3, so a second task for the same changes finds 3 == 3 and does nothing.
         */
        private fun doSync(target: UserDataManager) {
            // When disabled, nothing is sent and syncedVersion stays behind, so the next task that
            // runs while enabled still sees the gap.
            if (target.enabled) {
                // Snapshot taken before generating: a change made during generation raises
                // dataVersion past this value, so recording only the snapshot leaves a gap for
                // that change's own task.
                val localDataVersion: Long = target.dataVersion
                if (localDataVersion != target.syncedVersion) {
                    // ユーザログを生成し、RTログの送信を試行します。
                    target.userLogGenerator.generateUserLog()
                    target.logSenderManager.sendRTLogs()

                    target.syncedVersion = localDataVersion
                }
            }
        }
    }

    /**
     * ユーザセグメントを全て削除します。
     */
    @Throws(IOException::class)
    override fun clearUserSegmentAll() {
        // Read before clearing so that an already empty segment set causes neither a version bump
        // nor a sync.
        val current: HashMap<String, String> = userDataAccessor.getUserSegmentAll()
        userDataAccessor.clearUserSegmentAll()
        if (current.isNotEmpty()) {
            dataVersion++
            scheduleSync()
        }
    }

    /**
     * デバイストークンを取得します。
     *
     * @return デバイストークン
     */
    override fun getDeviceToken(): String? {
        return userDataAccessor.deviceToken
    }

    /**
     * ログ連携IDを取得します。
     *
     * @return ログ連携ID
     */
    override fun getLogLinkId(): String? {
        return userDataAccessor.logLinkId
    }

    /**
     * プッシュAPI用会員IDを取得します。
     *
     * @return プッシュAPI用会員ID
     */
    override fun getPushMemberId(): String? {
        return userDataAccessor.pushMemberId
    }

    /**
     * 引数で指定されたキーのユーザセグメントを取得します。
     *
     * @param key ユーザセグメントのキー
     * @return ユーザセグメント
     */
    override fun getUserSegment(key: String): String? {
        return userDataAccessor.getUserSegment(key)
    }

    /**
     * ユーザセグメントを全て取得します。
     *
     * @return ユーザセグメント
     */
    override fun getUserSegmentAll(): HashMap<String, String> {
        return userDataAccessor.getUserSegmentAll()
    }

    /**
     * デバイストークンを設定します。
     *
     * @param deviceToken デバイストークン
     */
    override fun setDeviceToken(deviceToken: String?) {
        // Comparison is by string equality including null, so setting the same token, or null over
        // null, changes nothing, while null over a stored token counts as a change.
        if (deviceToken != userDataAccessor.deviceToken) {
            userDataAccessor.deviceToken = deviceToken
            ++dataVersion
            // 同期処理
            scheduleSync()
        }
    }

    /**
     * ログ連携IDを設定します。
     *
     * @param logLinkId ログ連携ID
     */
    override fun setLogLinkId(logLinkId: String?) {
        val current: String? = userDataAccessor.logLinkId
        "[PP3CUserDataManager][setLogLinkId] 保存されているログ連携ID: $current"
        if (logLinkId != current) {
            "[PP3CUserDataManager][setLogLinkId] ログ連携IDを更新: $logLinkId"
            userDataAccessor.logLinkId = logLinkId
            dataVersion++
            // 同期処理
            scheduleSync()
        }
    }

    /**
     * プッシュAPI用会員IDを設定します。
     *
     * @param pushMemberId プッシュ配信の連携キー(会員ID)
     */
    override fun setPushMemberId(pushMemberId: String?) {
        val current: String? = userDataAccessor.pushMemberId
        "[PP3CUserDataManager][setPushMemberId] 保存されている配信会員ID: $current"
        if (pushMemberId != current) {
            "[PP3CUserDataManager][setPushMemberId] 配信会員IDを更新: $pushMemberId"
            userDataAccessor.pushMemberId = pushMemberId
            dataVersion++
            // 同期処理
            scheduleSync()
        }
    }

    /**
     * 引数で指定したキーを持つユーザセグメントが存在しない場合、ユーザセグメントを新規登録します。<br></br>
     * 既に存在する場合、ユーザセグメントを更新します。
     *
     * @param key   ユーザセグメントのキー
     * @param value ユーザセグメント
     */
    @Throws(IOException::class)
    override fun setUserSegment(key: String, value: String?) {
        val current: String? = userDataAccessor.getUserSegment(key)
        "[PP3CUserDataManager][setUserSegment] 保存されているセグメント(キー指定)を取得: $current"
        // A null value for a key with no stored segment equals the null current value, so no
        // update or sync happens.
        if (value != current) {
            "[PP3CUserDataManager][setUserSegment] ユーザーセグメントを更新: $key,$value"
            userDataAccessor.setUserSegment(key, value)
            dataVersion++
            // 同期処理
            scheduleSync()
        }
    }
}
