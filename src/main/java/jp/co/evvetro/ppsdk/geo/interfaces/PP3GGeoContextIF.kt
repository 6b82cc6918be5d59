/*
 * Extends the shared library context with the five Geo components, so code holding one context
 * object can reach all of them.
 */
package jp.co.evvetro.ppsdk.geo.interfaces

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryContextIF

/**
 * PPSDK3.0 GeoControllerにDIするための、各コンポーネントの生成・保持用などのインスペクターをまとめたIF
 * @hide
 */
internal interface PP3GGeoContextIF: PP3CLibraryContextIF {
    val geoDBAccessor: PP3GGeoDBAccessorIF
    val geoStateAccessor: PP3GGeoStateAccessorIF
    val geoLogGenerator: PP3GGeoLogGeneratorIF
    val geoResourceManager: PP3GGeoResourceManagerIF
    val geoDetectManager: PP3GGeoDetectManagerIF
}
