package jp.co.evvetro.ppsdk.geo

import androidx.annotation.Keep
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoEvent
import java.io.Serializable

/**
 * GEO 検知結果を示すクラス
 */
data class PPGEOResult(
    /** エリアID */
    val geoId: Int,
    /** 地点名 */
    val geoName: String,
    /** GEO検知イベントの種類 */
    val geoEvent: PP3GGeoEvent,
    /**
     * 検知したタグ情報
     */
    val geoTags: List<PPGEOTagResult>
) : Serializable {
    /** GEOエリアタグ情報 */
    @Keep
    data class PPGEOTagResult(
        /** タグ ID */
        val geoTagId: Int,
        /** タグ名 */
        val geoTagName: String,
        /** GEO検知イベントの種類 */
        val geoTagEvent: PP3GGeoEvent
    ) : Serializable
}
