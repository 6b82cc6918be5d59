/*
 * Dispatches relay-data events to one handler per event type, keyed by the type's name;
 * registering again for a type replaces the earlier handler, and triggering calls it synchronously
 * on the caller's thread.
 */
package jp.co.evvetro.ppsdk.core.control

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNotificeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

class DetectEventManager : PP3CDetectNotificeManagerIF {

    private val handlers: MutableMap<String, (PP3CLibraryRelayDataEntity) -> Unit> = mutableMapOf()

    /*
     イベントのHandlerを登録する。同一のタイプのHandlerが既に登録されている場合、上書きする
     @param type EventType
     @param eventFunction (PP3CLibraryRelayDataEntity) -> Unit 登録したいHandler（イベントの呼び出しに使用される）
     */
    override fun setEvent(
        type: PP3CLibraryRelayDataEntity.EventType,
        eventFunction: (PP3CLibraryRelayDataEntity) -> Unit
    ) {
        handlers[type.name] = eventFunction
    }

    /*
     イベントをトリガーする
     @param type EventType
     @param data PP3CLibraryRelayDataEntity
     @return Boolean イベントを発火した場合 trueを返す。登録されていない場合 falseを返す
     */
    override fun triggerEvent(type: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity) : Boolean {
        // Returns false only when no handler is registered for the type; otherwise the handler
        // runs with data before true is returned.
        if(handlers.containsKey(type.name)) {
            val function = handlers[type.name]
            function?.invoke(data)
            return true
        }
        return false
    }

}
