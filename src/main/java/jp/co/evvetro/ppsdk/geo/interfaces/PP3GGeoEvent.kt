package jp.co.evvetro.ppsdk.geo.interfaces

/** ジオイベント
 * @property NONE 無し
 * @property AT エリアに滞在
 * @property LEFT エリア外と判定
 * @property INSIDE アプリアウトからインアプリ
 * @property REMOVE アプリインからアプリアウト */
enum class PP3GGeoEvent(val value: String) {
    /**
     * Use value for the string form, because the constant names are uppercase.
     */
    NONE("none"),
    AT("at"),
    LEFT("left"),
    INSIDE("inside"),
    REMOVE("remove"),
}
