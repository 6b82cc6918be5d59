/*
 * Empty marker type, held by the SDK context as geoContext and noticeContext.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CLibraryContextIF {
}
