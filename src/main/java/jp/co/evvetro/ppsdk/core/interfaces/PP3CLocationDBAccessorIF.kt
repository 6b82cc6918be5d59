/*
 * Stores, reads up to count, deletes by ID and counts location rows; reads may return null.
 */
package jp.co.evvetro.ppsdk.core.interfaces

interface PP3CLocationDBAccessorIF {
    fun registerLocation(locationData: PP3CLocationDBEntity): Long

    fun getLocationList(count: Int): ArrayList<PP3CLocationDBEntity>?

    fun deleteLocationListByIDList(idList: ArrayList<Long>): Boolean

    fun countLocationData(): Int?
}
