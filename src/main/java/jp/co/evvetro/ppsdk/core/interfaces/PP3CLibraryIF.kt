/*
 * Library contract: initialised with the SDK context, updated with the SDK HandlerThread, and able
 * to request permissions from an Activity.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.app.Activity
import android.os.HandlerThread

interface PP3CLibraryIF {
    fun initLibrary(sdkContext: PP3CSDKContextIF)

    fun updateState(sdkThread: HandlerThread)

    fun requestLibraryPermissionDialog(activity: Activity)
}
