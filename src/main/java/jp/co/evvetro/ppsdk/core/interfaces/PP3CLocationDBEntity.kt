package jp.co.evvetro.ppsdk.core.interfaces

/**
 * 位置情報ログ
 */
class PP3CLocationDBEntity {

    var id : Long = -1

    var created : String? = null

    var locationTime : Long = 0

    //緯度
    var lat : Double = 0.0

    //経度
    var lon : Double = 0.0

    //水平方向の精度
    var horAc : Float = 0f

    //精度レベル
    var fine: Boolean = true
    /**
     * Both precision flags default to true.
     */
    var coarse: Boolean = true

    //高さ
    var alt : Double = 0.0

    //移動速度
    var spd : Float = 0f

    //移動角度
    var course : Float = 0f

    //位置情報取得ソース
    var source: String = "location"

    //Wifi受信時間
    var wifiTime: Long? = null

    //WIFI SSID
    var ssid: String? = null

    //WIFI BSSID
    var bssid: String? = null

    //WIFI 周波数
    var frequency: Int? = null

    //WIFI 電波強度
    var level: Int? = null

    //WIFI 状態
    var supplicantState: String? = null
}
