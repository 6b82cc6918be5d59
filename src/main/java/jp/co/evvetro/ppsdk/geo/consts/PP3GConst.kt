/*
 * Collects the fixed strings and numbers the Geo library shares: a database file path and schema
 * version, table names, a timestamp pattern, keys for passing values between functions through
 * intents, and names for polygon geo areas.
 */
package jp.co.evvetro.ppsdk.geo.consts

/**
 * Geoライブラリで使用する定数
 * @hide
 */
internal object PP3GConst {

    //Geoデータベース名
    const val DATABASE_NAME_GEO = "/ppsdk3/db/geo.ppdb"

    //Geoデータベースバージョン
    const val GEO_DATABASE_VERSION = 1

    //Geoデータテーブル
    const val DATABASE_TABLE_NAME_GEO_DATA = "geo_data"
    const val DATABASE_TABLE_NAME_GEO_DATA_AND_S3FILE = "geo_data_and_s3file"
    const val DATABASE_TABLE_NAME_GEO_S3FILE_PATH = "geo_s3file_path"

    // 日時表示
    const val DATABASE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS"

    //Geoジオタグデータテーブル
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA = "geo_tag_data"
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_GEO_DATA = "geo_tag_data_and_geo_data"
    const val DATABASE_TABLE_NAME_GEO_TAG_DATA_AND_NOTICE_DATA = "geo_tag_data_and_notice_data"

    //Geoステータステーブル
    const val DATABASE_TABLE_NAME_GEO_STATE = "geo_state"

    //関数間連携用インテントキー
    const val INTENT_KEY_GEO_EVENT_CONTINUE_FLAG = "intent_key_event_continue_flag"
    const val INTENT_KEY_INSIDE_PUSH_ID = "intent_key_inside_push_id"
    const val INTENT_KEY_GEO_RESULT = "intent_key_geo_result"

    //PolyGeoエリア関連
    const val PP_GEO_AREA_POLYGON_NAME = "PolyGeoArea"
    const val PP_GEO_AREA_LARGE_NAME = "PolyGeoAreaLarge"
    /**
     * Ends with an underscore, unlike the two full names above it, so a further part follows it
     * when it is used as a prefix.
     */
    const val PP_GEO_AREA_POLYGON_PREFIX = "PolyGeoArea_"
}
