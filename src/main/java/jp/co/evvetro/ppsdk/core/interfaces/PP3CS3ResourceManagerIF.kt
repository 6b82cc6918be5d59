/*
 * Keeps notice, geo and remote-config callbacks, each returning Boolean and added or removed by a
 * string id, plus updateState with the SDK HandlerThread. GEO_RESOURCE_CALLBACK_ID is the id
 * defined for the geo callback.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CS3ResourceManagerIF {
	fun addNoticeCallback(callBackId: String, noticeConfigCallback: () -> Boolean)

	fun delNoticeCallback(callBackId: String)

	fun addGeoCallback(callBackId: String, geoCallback: () -> Boolean)

	fun delGeoCallback(callBackId: String)

	fun addRemoteConfigCallback(callBackId: String, remoteConfigCallback: () -> Boolean)

	fun delRemoteConfigCallback(callBackId: String)

	fun updateState(sdkThread: HandlerThread)

	companion object {

		/**
		 * ResourceManager CallbackId
		 */
		const val GEO_RESOURCE_CALLBACK_ID = "UpdateGeoResourceCallback"
	}
}
