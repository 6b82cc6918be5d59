/*
 * setEvent registers a callback per EventType; triggerEvent hands relay data to it and returns a
 * Boolean.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CDetectNotificeManagerIF {
    fun setEvent(type: PP3CLibraryRelayDataEntity.EventType, eventFunction: (PP3CLibraryRelayDataEntity) -> Unit)

    fun triggerEvent(type: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity): Boolean
}
