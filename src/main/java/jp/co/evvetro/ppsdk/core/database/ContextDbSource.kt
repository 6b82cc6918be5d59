/*
 * Reads recent location records for a Context from two on-device databases. TnLocationReader
 * returns up to 10000 entities from the logger location database, and RawLocationReader returns up
 * to 10000 raw location strings from the legacy one. Each reader gets its helper from
 * LocationDbHelper, queries the helper's readable database through a table class, then closes the
 * helper.
 */
package jp.co.evvetro.ppsdk.core.database

import android.content.Context
import jp.co.evvetro.ppsdk.core.database2.LocationDbHelper
import jp.co.evvetro.ppsdk.core.reader.table.LocationTable.LocationStringTable
import jp.co.evvetro.ppsdk.core.reader.table.LocationTable.TnLocationTable
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity

class ContextDbSource(val context: Context) {

    class TnLocationReader(private val dbSource: ContextDbSource) : RetryableDbTask() {

        @Suppress("PrivatePropertyName")
        private val TN_LOCATION_LIMIT = 10000

        override fun execute(): ArrayList<PP3CLocationDBEntity> {
            // A null helper means the database is not available, so the caller gets an empty list
            // instead of an exception.
            val helper = LocationDbHelper.getLoggerLocationDb(dbSource.context)
                ?: return arrayListOf()

            return try {
                TnLocationTable(helper.readableDatabase)
                    .queryRecentEntities(TN_LOCATION_LIMIT)
            } finally {
                // Closing in finally releases the helper even if the query throws; the list is
                // fully built before this runs.
                helper.close()
            }
        }
    }

    class RawLocationReader(private val dbSource: ContextDbSource) : RetryableDbTask() {

        @Suppress("PrivatePropertyName")
        private val RAW_LOCATION_LIMIT = 10000

        override fun execute(): ArrayList<String> {
            val helper = LocationDbHelper.getLegacyLocationDb(dbSource.context)
                ?: return arrayListOf()

            return try {
                LocationStringTable(helper.readableDatabase)
                    .queryRecentLocationStrings(RAW_LOCATION_LIMIT)
            } finally {
                helper.close()
            }
        }
    }
}
