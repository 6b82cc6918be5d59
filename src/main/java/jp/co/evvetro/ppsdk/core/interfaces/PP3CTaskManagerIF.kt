/*
 * Task scheduling contract: addTask takes a PP3CBaseTask together with a network flag, and
 * updateState passes in the SDK HandlerThread. The companion lists task id strings, each formed as
 * a component name, an underscore and a task name, for example PP3CLogSenderManager_SendLogTask,
 * matching the String id that PP3CBaseTask takes in its constructor.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CTaskManagerIF {
	fun addTask(task: PP3CBaseTask, network: Boolean)

	fun updateState(sdkThread: HandlerThread)

	/**
	 * Every value starts with its component name, so two jobs of one component, such as
	 * PP3CLogSenderManager_SendLogTask and PP3CLogSenderManager_DeleteLogTask, differ only after
	 * the underscore.
	 */
	companion object {
		/**
		 * ログ送信
		 */
		const val JOB_LOG_SEND: String = "PP3CLogSenderManager_SendLogTask"

		/**
		 * ADIDの取得
		 */
		const val JOB_GET_ADID: String = "PP3AAdidManager_GetAdidTask"

		/**
		 * ログの削除
		 */
		const val JOB_LOG_DELETE: String = "PP3CLogSenderManager_DeleteLogTask"

		/**
		 * Wifiログの生成
		 */
		const val JOB_WIFILOG_GENERATOR: String = "PP3CWifiLogGenerator_WifiLogGenerateTask"

		/**
		 * ユーザログの生成
		 */
		const val JOB_USERLOG_GENERATOR: String = "PP3CUserLogGenerator_UserLogGenerateTask"

		/**
		 * 位置情報プロバイダのリセット
		 */
		const val JOB_RESET_LOCATION_PROVIDER: String = "PP3CLocationLogGenerator_ResetLocationProviderTask"

		/**
		 * Geoリソースのアップデート
		 */
		const val JOB_UPDATE_GEO_RESOURCE: String = "PP3GGeoResourceManager_UpdateGeoResourceTask"

		/**
		 * Noticeリソースのアップデート
		 */
		const val JOB_UPDATE_NOTICE_RESOURCE: String = "PP3NNoticeResourceManager_UpdateNoticeResourceTask"

		/**
		 * DeviceTokenの更新
		 */
		const val JOB_UPDATE_DEVICE_TOKEN: String = "PP3NNoticeController_UpdateDeviceTokenTask"

		/**
		 * NoticeEventの削除
		 */
		const val JOB_DELETE_NOTICE_EVENT: String = "PP3NNoticeController_DeleteNoticeEventTask"

		/**
		 * S3Resourceの更新
		 */
		const val JOB_S3_RESOURCE_Update: String = "PP3CS3ResourceManager_UpdateS3ResourceTask"

		/**
		 * Geo検知のリセット
		 */
		const val JOB_RESET_GEO_DETECT: String = "PP3GGeoDetectManager_ResetGeoDetectTask"

		/**
		 * VLエリアデータの収集
		 */
		const val JOB_GET_VL_AREA: String = "PP3CLocationLogGenerator_VLAreaDataCollectTask"
	}
}
