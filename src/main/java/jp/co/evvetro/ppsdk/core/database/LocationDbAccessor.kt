/*
 * Stores, reads, deletes and counts location records by wrapping each call in a RetryableDbTask.
 * Each attempt opens the database through LocationDbHelper.Factory, runs one LocationTable
 * operation and closes the helper in finally, so a retried attempt starts with a fresh helper.
 * Exceptions from the table layer reach callers as -1, null or false instead.
 */
package jp.co.evvetro.ppsdk.core.database

import android.content.Context
import jp.co.evvetro.ppsdk.core.database2.LocationDbHelper
import jp.co.evvetro.ppsdk.core.reader.table.LocationTable
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity

class LocationDbAccessor(
    private val context: Context
) : PP3CLocationDBAccessorIF {


    override fun registerLocation(locationData: PP3CLocationDBEntity): Long {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                // A missing helper returns Int -1, which fails the Long safe cast below and lands
                // on the same -1 default as a failed insert.
                val helper = LocationDbHelper.Factory.getLocationDb(context) ?: return -1
                return try {
                    val locationTable = LocationTable(helper.writableDatabase)
                    locationTable.insertLocation(locationData)
                } finally {
                    helper.close()
                }
            }
        }.executeWithRetry() as? Long ?: -1
    }

    override fun getLocationList(count: Int): ArrayList<PP3CLocationDBEntity>? {
        @Suppress("UNCHECKED_CAST")
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                val helper = LocationDbHelper.Factory.getLocationDb(context) ?: return null
                return try {
                    val locationTable = LocationTable(helper.readableDatabase)
                    // The cast outside the task does not check the element type; null from a
                    // missing helper or a failure passes through it.
                    locationTable.queryOldest(count)
                } finally {
                    helper.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3CLocationDBEntity>?
    }

    override fun deleteLocationListByIDList(idList: ArrayList<Long>): Boolean {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                val helper = LocationDbHelper.Factory.getLocationDb(context) ?: return false
                return try {
                    val locationTable = LocationTable(helper.writableDatabase)
                    // true means only that deleteByIds returned without throwing; the number of
                    // rows removed is not checked.
                    locationTable.deleteByIds(idList)
                    true
                } finally {
                    helper.close()
                }
            }
        }.executeWithRetry() as? Boolean ?: false
    }

    override fun countLocationData(): Int? {
        return object : RetryableDbTask() {
            override fun execute(): Any? {
                val helper = LocationDbHelper.Factory.getLocationDb(context) ?: return null
                return try {
                    val locationTable = LocationTable(helper.readableDatabase)
                    // null signals failure, distinct from a count of 0.
                    locationTable.count()
                } finally {
                    helper.close()
                }
            }
        }.executeWithRetry() as? Int
    }

}
