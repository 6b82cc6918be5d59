/*
 * Keeps geographic area data, the file paths it came from, tags, notices and per-area state in a
 * local SQLite database, reaching each table through its own DAO class. Every method has the same
 * shape. An anonymous RetryingQuery's execute gets a helper from GeoDbHelper.Factory, opens a
 * readable or writable database, calls one or more DAOs and closes the helper in a finally block.
 * The value from executeWithRetry is then cast to the method's return type. registerGeoDBData
 * parses a JSON document and writes it in one transaction, after deleteRelatedGeoData removes what
 * the same path stored before; that removal also deletes areas and tags no other path still refers
 * to.
 */
package jp.co.evvetro.ppsdk.geo.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.co.evvetro.ppsdk.geo.database2.GeoDataAndS3FileDao
import jp.co.evvetro.ppsdk.geo.database2.GeoDataDao
import jp.co.evvetro.ppsdk.geo.database2.GeoS3FilePathTable
import jp.co.evvetro.ppsdk.geo.database2.GeoStateDao
import jp.co.evvetro.ppsdk.geo.database2.GeoTagDataAndGeoDataDao
import jp.co.evvetro.ppsdk.geo.database2.GeoTagDataAndNoticeDataDao
import jp.co.evvetro.ppsdk.geo.database2.GeoTagDataDao
import jp.co.evvetro.ppsdk.geo.db.GeoDbHelper
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoS3FilePathDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataAndNoticeDataDBEntity
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoTagDataDBEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The context is used only to ask GeoDbHelper.Factory for a helper. No helper or database is held
 * in a field, so each call fetches a helper and closes it before returning.
 */
internal class GeoDatabaseAccessor(private val context: Context) : PP3GGeoDBAccessorIF {
    /**
     * Picks the DAO count method for one of seven known table names. An unrecognised name yields
     * null, the same value as when no helper is available. The result is cast with as Int?, so a
     * non-null value of any other type would throw ClassCastException instead of giving null.
     */
    override fun countGeoDBData(tableName: String): Int? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    // The elvis operator returns null from execute when the factory gives no
                    // helper. The finally block still runs, but db is still null there, so close
                    // is skipped.
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return when (tableName) {
                        "geo_data_and_s3file" -> GeoDataAndS3FileDao(geoDB).countRows()
                        "geo_data" -> GeoDataDao(geoDB).count()
                        "geo_s3file_path" -> GeoS3FilePathTable(geoDB).count()
                        "geo_state" -> GeoStateDao(geoDB).countRows()
                        "geo_tag_data" -> GeoTagDataDao(geoDB).count()
                        "geo_tag_data_and_geo_data" -> GeoTagDataAndGeoDataDao(geoDB).countGeoTagData()
                        "geo_tag_data_and_notice_data" -> GeoTagDataAndNoticeDataDao(geoDB).countGeoTagNotice()
                        else -> null
                    }
                } finally {
                    // Closing the helper in finally closes the database it opened, both on a
                    // normal return and when a DAO call throws.
                    db?.close()
                }
            }
        }.executeWithRetry() as Int?
    }
    /**
     * Removes the path entry, its links and any areas or tags that no other path still refers to.
     * Returns true only when deleteRelatedGeoData reports success.
     */
    override fun deleteGeoDBDataByGeoS3FilePath(geoS3FilePath: String): Boolean {
        val result = object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null

                try {
                    db = GeoDbHelper.Factory.getHelper(context)

                    // A missing helper gives false, the same value the caller sees for a failed
                    // delete.
                    if (db == null) {
                        return false
                    }

                    val geoDB = db.writableDatabase

                    // The transaction makes the several deletes inside deleteRelatedGeoData take
                    // effect together or not at all.
                    geoDB.beginTransaction()
                    return try {
                        val result = deleteRelatedGeoData(geoDB, geoS3FilePath)
                        // A path with no stored row finds an empty entry, deletes nothing and
                        // returns true.
                        if (result) {
                            // deleteRelatedGeoData can return false after it has already deleted
                            // the path row, when the link lookup gives null. Without
                            // setTransactionSuccessful, endTransaction discards that delete.
                            geoDB.setTransactionSuccessful()
                        }
                        result
                    } finally {
                        geoDB.endTransaction()
                    }
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()

        // as? turns null or any non-Boolean result into false.
        return (result as? Boolean) ?: false
    }


    /**
     * Runs GeoStateDao.deleteBefore outside any transaction and ignores what it returns. The
     * method reports true whenever the call finishes without throwing, however many rows were
     * removed.
     */
    override fun deleteGeoStateDataBeforeTime (time: String): Boolean {
        val result = object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)

                    if (db == null) {
                        return false
                    }

                    val geoDB = db.writableDatabase

                    val geoStateDao = GeoStateDao(geoDB)
                    geoStateDao.deleteBefore(time)

                    return true
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()

        return (result as? Boolean) ?: false
    }

    /**
     * Passes the id list unchanged to GeoStateDao.deleteByIds without a transaction, and reports
     * true whenever that call does not throw.
     */
    override fun deleteGeoStateDataByGeoIDList(geoIDList: ArrayList<Int>): Boolean {
        val result = object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)
                    if (db == null) {
                        return false
                    }
                    val geoDB = db.writableDatabase

                    val geoStateDao = GeoStateDao(geoDB)
                    geoStateDao.deleteByIds(geoIDList)

                    return true
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()

        return (result as? Boolean) ?: false
    }

    /**
     * Each table's DAO returns its own row type, so the result is typed Any? and callers must cast
     * it according to the tableName they passed. An unknown name gives null, which looks the same
     * as a missing helper.
     */
    override fun getGeoDataList(limit: Int, tableName: String): Any? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return when (tableName) {
                        "geo_data_and_s3file" -> GeoDataAndS3FileDao(geoDB).selectOldest(limit)
                        "geo_data" -> GeoDataDao(geoDB).findOldest(limit)
                        "geo_s3file_path" -> GeoS3FilePathTable(geoDB).getOldestEntries(limit)
                        "geo_state" -> GeoStateDao(geoDB).findEarliest(limit)
                        "geo_tag_data" -> GeoTagDataDao(geoDB).findOldest(limit)
                        "geo_tag_data_and_geo_data" -> GeoTagDataAndGeoDataDao(geoDB).listOldest(limit)
                        "geo_tag_data_and_notice_data" -> GeoTagDataAndNoticeDataDao(geoDB).listOldest(limit)
                        else -> null
                    }
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()
    }

    /**
     * The cast to ArrayList<PP3GGeoDataDBEntity>? is unchecked. Only the list type is checked at
     * runtime, not the type of its elements.
     */
    override fun getGeoDataListByInsidePushId(inside_push_id: Int): ArrayList<PP3GGeoDataDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoDataDao(geoDB).findByInsidePushId(inside_push_id)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoDataDBEntity>?
    }

    /**
     * The mesh list goes unchanged to GeoDataDao.findByMeshList; the same unchecked list cast
     * applies to the result.
     */
    override fun getGeoDataListByMeshList(meshList: ArrayList<String>): ArrayList<PP3GGeoDataDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoDataDao(geoDB).findByMeshList(meshList)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoDataDBEntity>?
    }

    /**
     * notIncludeStart, which may be null, and limit are both passed unchanged to
     * GeoS3FilePathTable.getPageAfter.
     */
    override fun getGeoS3FilePathDataList(notIncludeStart: String?, limit: Int): ArrayList<PP3GGeoS3FilePathDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoS3FilePathTable(geoDB).getPageAfter(notIncludeStart, limit)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoS3FilePathDBEntity>?
    }

    /**
     * Reads state rows for the given ids through GeoStateDao.findByIds, the same lookup
     * registerGeoStateData uses to choose between insert and update.
     */
    override fun getGeoStateDataListByGeoIDList(geoIDList: ArrayList<Int>): ArrayList<PP3GGeoStateDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoStateDao(geoDB).findByIds(geoIDList)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoStateDBEntity>?
    }

    /**
     * Returns state rows for one tag id from GeoStateDao.findByTagId; null when no helper is
     * available.
     */
    override fun getGeoStateListByGeoTagId(geo_tag_id: Int): ArrayList<PP3GGeoStateDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoStateDao(geoDB).findByTagId(geo_tag_id)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoStateDBEntity>?
    }

    /**
     * Passes null for both the notice id and the push id. registerGeoDBData fills these in when it
     * looks for one specific row.
     */
    override fun getGeoTagDataAndNoticeDataListByGeoTagId(geotag_id: Int): ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    val geoTagDataAndNoticeDataDao = GeoTagDataAndNoticeDataDao(geoDB)
                    return geoTagDataAndNoticeDataDao.listByGeoTagId(geotag_id, null, null)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as ArrayList<PP3GGeoTagDataAndNoticeDataDBEntity>?
    }

    /**
     * Returns a single entity or null from GeoTagDataDao.findById, not a list.
     */
    override fun getGeoTagDataListByGeoTagId(geotag_id: Int): PP3GGeoTagDataDBEntity? {
        return object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                try {
                    db = GeoDbHelper.Factory.getHelper(context)?: return null

                    val geoDB = db.readableDatabase

                    return GeoTagDataDao(geoDB).findById(geotag_id)
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry() as PP3GGeoTagDataDBEntity?
    }

    /**
     * Replaces everything stored for s3GeoFilePath with the content of geoListData. The steps are:
     * delete the old rows, upsert areas, insert the path entry, link areas to the path, upsert
     * tags, link tags to areas, then upsert tag notices. Any step that reports failure returns
     * false.
     */
    override fun registerGeoDBData(geoListData: String, s3GeoFilePath: String, lastUpdateTime: String): Boolean {
        val result = object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                
                try {
                    db = GeoDbHelper.Factory.getHelper(context)
                    
                    if (db == null) {
                        return false
                    }

                    val geoDB = db.writableDatabase

                    // Each early return false leaves without setTransactionSuccessful, so
                    // endTransaction discards all deletes and writes done so far. Exceptions
                    // thrown by JSON parsing or by the !! checks are rolled back the same way.
                    geoDB.beginTransaction()
                    return try {
                        // Rows already stored for this path are removed first; a path with no
                        // row yet finds an empty entry and removes nothing. A false result makes
                        // the call return false, and endTransaction then rolls everything back.
                        if (!deleteRelatedGeoData(geoDB, s3GeoFilePath)) {
                            return false
                        }

                        // geoIDs keeps area ids in document order, duplicates included. The maps
                        // below key area text and area tag lists by area id, and tag names and raw
                        // notice arrays by tag id.
                        val geoIDs: ArrayList<Int> = arrayListOf()
                        val geoAndPolygons: HashMap<Int, String> = hashMapOf()
                        val geoTagIDs: HashMap<Int, ArrayList<Int>> = hashMapOf()
                        val tagIdList: ArrayList<Int> = arrayListOf()
                        val geoTagAndNames: HashMap<Int, String> = hashMapOf()
                        val geoTagAndNoticeIDs: HashMap<Int, JSONArray> = hashMapOf()

                        // JSONObject throws JSONException on malformed text, which aborts the call
                        // and rolls back the delete done above.
                        val json = JSONObject(geoListData)

                        // without "geoareas" nothing is registered
                        val geoAreas = json.optJSONArray("geoareas") ?: return false

                        for (i in 0 until geoAreas.length()) {
                            val geoArea = geoAreas.optJSONObject(i)

                            // org.json gives Integer for whole numbers within Int range. A missing
                            // id, a string id or a value that needs a Long makes the cast null,
                            // and !! then throws NullPointerException.
                            val geo_id = (geoArea.opt("id") as? Int)!!

                            geoIDs.add(geo_id)

                            // The whole area object is stored as the polygon text, including its
                            // id and tag list. If an id appears twice, the later object's text
                            // wins, but geoIDs lists the id twice.
                            geoAndPolygons[geo_id] =  geoArea.toString()

                            // An area without geoarea_tags gets no entry here, so the tag-to-area
                            // loop later skips it.
                            geoArea.optJSONArray("geoarea_tags")?.let { geoAreaTags ->
                                val tagIDs = ArrayList<Int>()

                                for (j in 0 until geoAreaTags.length()) {
                                    tagIDs.add((geoAreaTags.opt(j) as? Int)!!)
                                }

                                geoTagIDs[geo_id] = tagIDs
                            }
                        }

                        // The top-level tag list is optional. Without it no tags, tag links or
                        // notices are written, because tagIdList stays empty.
                        val geoTags = json.optJSONArray("geoarea_tags") ?: JSONArray()

                        for (i in 0 until geoTags.length()) {
                            val geoAreaTag = geoTags.optJSONObject(i)
                            val geoTag_id = (geoAreaTag.opt("id") as? Int)!!
                            tagIdList.add(geoTag_id)
                            // Each tag must have a string name; otherwise !! throws and the whole
                            // registration rolls back.
                            val name = (geoAreaTag.opt("name") as? String)!!
                            geoTagAndNames[geoTag_id] = name
                            geoAreaTag.optJSONArray("notices")?.let { notices ->
                                geoTagAndNoticeIDs[geoTag_id] = notices
                            }
                        }

                        // geoData
                        for ((geo_id, geoPolygon) in geoAndPolygons) {
                            val idList = arrayListOf(geo_id)
                            val tmpGeoData = GeoDataDao(geoDB).findByGeoIds(idList)

                            val rowIdGeo = if (tmpGeoData == null || tmpGeoData.isEmpty()) {
                                GeoDataDao(geoDB).saveGeoData(geo_id, geoPolygon)
                            } else {
                                GeoDataDao(geoDB).updateGeoData(geo_id, geoPolygon)
                            }

                            if (rowIdGeo == null) return false
                        }

                        // geoS3FilePath
                        val fileName = extractFileNameFromPath(s3GeoFilePath)
                        val s3FilePathId = GeoS3FilePathTable(geoDB).insert(s3GeoFilePath, lastUpdateTime, fileName)

                        if(s3FilePathId < 0) return false

                        // geoDataAndS3File
                        for (geoId in geoIDs) {
                            val dataAndS3FileId = GeoDataAndS3FileDao(geoDB).insertRecord(s3FilePathId, geoId)
                            if(dataAndS3FileId < 0) return false
                        }

                        // geoTagData
                        for (geoTagId in tagIdList) {
                            val geoTagName = geoTagAndNames[geoTagId] ?: continue
                            val tmpGeoTagData = GeoTagDataDao(geoDB).findById(geoTagId)
                            val rowIdGeoTag = if (tmpGeoTagData == null || tmpGeoTagData.created == null) {
                                GeoTagDataDao(geoDB).insertGeoTag(geoTagId, geoTagName)
                            } else {
                                GeoTagDataDao(geoDB).updateGeoTag(geoTagId, geoTagName)
                            }

                            if (rowIdGeoTag == null) {
                                return false
                            }
                        }

                        // registerGeoTagDataAndGeoData
                        for (geo_id in geoIDs) {
                            val geoTagIDList = geoTagIDs[geo_id] ?: continue
                            
                            for (geo_tag_id in geoTagIDList) {
                                // geoTagDataAndGeoData
                                val alreadyExist = GeoTagDataAndGeoDataDao(geoDB).listByGeoId(geo_id, geo_tag_id)
                                
                                if (alreadyExist == null || alreadyExist.isEmpty()) {
                                    val rowIdGeoTagGeo = GeoTagDataAndGeoDataDao(geoDB).addGeoTagData(geo_id, geo_tag_id)

                                    if (rowIdGeoTagGeo == null) {
                                        return false
                                    }
                                } else {
                                    GeoTagDataAndGeoDataDao(geoDB).updateGeoTagCreated(geo_id, geo_tag_id)
                                }
                            }
                        }

                        // geoTagAndNotice
                        for (geoTagId in tagIdList) {
                            val notices = geoTagAndNoticeIDs[geoTagId] ?: continue

                            for (i in 0 until notices.length()) {
                                var rowIdNotice: Long?

                                val notice = notices.optJSONObject(i)

                                val notice_id = (notice.opt("id") as? Int)!!
                                val event = (notice.opt("event") as? String)!!
                                // An "inside" notice expands to one row per inside_push_id, so an
                                // inside notice without push ids writes nothing. For example,
                                // notice 7 with push ids [3, 4] gives two rows: (tag, 7, 3) and
                                // (tag, 7, 4).
                                if(event == "inside") {
                                    val inside_push_ids = notice.optJSONArray("inside_push_ids") ?: JSONArray()

                                    for (j in 0 until inside_push_ids.length()) {
                                        val inside_push_id = (inside_push_ids.opt(j) as? Int)!!

                                        // The lookup is narrowed by tag, notice and push id, so
                                        // each push id is upserted separately.
                                        val tmpGeoTagAndNoticeData = GeoTagDataAndNoticeDataDao(geoDB).listByGeoTagId(geoTagId, notice_id, inside_push_id)

                                        if (tmpGeoTagAndNoticeData == null || tmpGeoTagAndNoticeData.isEmpty()) {
                                            rowIdNotice = GeoTagDataAndNoticeDataDao(geoDB).addGeoTagNotice(
                                                geoTagId = geoTagId,
                                                noticeId = notice_id,
                                                event = event,
                                                insidePushId = inside_push_id
                                            )

                                            if (rowIdNotice == null) {
                                                return false
                                            }
                                        } else {
                                            GeoTagDataAndNoticeDataDao(geoDB).updateNoticeCreated(
                                                geoTagId = geoTagId,
                                                noticeId = notice_id,
                                                insidePushId = inside_push_id,
                                            )
                                        }
                                    }
                                } else {
                                    // Other events store one row per tag and notice, with a null
                                    // push id.
                                    val tmpGeoTagAndNoticeData = GeoTagDataAndNoticeDataDao(geoDB).listByGeoTagId(geoTagId, notice_id, null)

                                    if (tmpGeoTagAndNoticeData == null || tmpGeoTagAndNoticeData.isEmpty()) {
                                        rowIdNotice = GeoTagDataAndNoticeDataDao(geoDB).addGeoTagNotice(
                                            geoTagId = geoTagId,
                                            noticeId = notice_id,
                                            event = event,
                                            insidePushId = null
                                        )

                                        if (rowIdNotice == null) {
                                            return false
                                        }
                                    } else {
                                        GeoTagDataAndNoticeDataDao(geoDB).updateNoticeCreated(
                                            geoTagId = geoTagId,
                                            noticeId = notice_id,
                                            insidePushId = null,
                                        )
                                    }
                                }
                            }
                        }
                        // Reached only after every step has succeeded; this commits the delete and
                        // all the writes together.
                        geoDB.setTransactionSuccessful()
                        true
                    } finally {
                        geoDB.endTransaction()
                    }
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()

        return (result as? Boolean) ?: false
    }


    /**
     * Upserts one state row keyed by its geoID, with no transaction, so the lookup and the write
     * are separate statements. Returns the DAO's number, or -1 when there is no helper, when the
     * DAO returns null, or when the result is not an Int.
     */
    override fun registerGeoStateData(geoStateData: PP3GGeoStateDBEntity): Int {
        val result = object : RetryingQuery() {
            override fun execute(): Any? {
                var db: SQLiteOpenHelper? = null
                
                try {
                    db = GeoDbHelper.Factory.getHelper(context)
                    
                    if (db == null) {
                        return -1
                    }
                    val geoDB = db.writableDatabase

                    val num: Int?
                    val geoID: Int = geoStateData.geoID

                    // insert OR update geoState
                    val idList = arrayListOf(geoID)
                    val tmpGeoState = GeoStateDao(geoDB).findByIds(idList)

                    // isNullOrEmpty treats both a null lookup and an empty list as "not stored
                    // yet", choosing insertState.
                    num = if (tmpGeoState.isNullOrEmpty()) {
                        GeoStateDao(geoDB).insertState(geoStateData)
                    } else {
                        GeoStateDao(geoDB).updateState(geoStateData)
                    }

                    return num ?: -1
                } finally {
                    db?.close()
                }
            }
        }.executeWithRetry()

        return (result as? Int) ?: -1
    }

    companion object {
        /**
         * Returns the fourth slash-separated part. For "a/b/c/d/e" the parts are [a, b, c, d, e],
         * giving "d". For "/x/y/z" the leading slash yields an empty first part, giving "z". Fewer
         * than four parts throws IndexOutOfBoundsException.
         */
        fun extractFileNameFromPath(path: String): String {
            return path.split("/")[3]
        }

        /**
         * Must run inside the caller's transaction, since it deletes in several steps and can
         * return false part-way through. Example: path P links areas 1 and 2, and path Q also
         * links area 2. Removing P's links leaves area 2 counted once, so only area 1 and its tag
         * links are deleted; tags left with no links lose their rows and notices.
         */
        fun deleteRelatedGeoData(geoDB: SQLiteDatabase, geoS3FilePath: String): Boolean {
            // get s3FilePathId
            val tmpGeoS3FilePathData = GeoS3FilePathTable(geoDB).findByGeoS3FilePath(geoS3FilePath)

            var s3FilePathId: Long
            if (tmpGeoS3FilePathData != null) {
                s3FilePathId = tmpGeoS3FilePathData.id
            } else{
                // When the path has no stored entry, the result is false and nothing is deleted.
                return false
            }

            // delete s3FilePath data and get related GeoId list
            val existGeoIDList = arrayListOf<Int>()
            // The path row is deleted before its links are read. This is possible because its id
            // was already taken from the lookup above.
            GeoS3FilePathTable(geoDB).deleteByGeoS3FilePath(geoS3FilePath)

            val foundGeoDataAndS3File = GeoDataAndS3FileDao(geoDB).findByGeoS3FilePathId(s3FilePathId)

            if (foundGeoDataAndS3File != null) {
                for (data in foundGeoDataAndS3File) {
                    existGeoIDList.add(data.geoID)
                }
            } else {
                // A null link list returns false after the path row is gone; the caller's rollback
                // restores it.
                return false
            }

            // delete related geoDataAndS3File
            val relatedGeoS3FilePathIDs = arrayListOf<Long>(s3FilePathId)

            GeoDataAndS3FileDao(geoDB).deleteByGeoS3FilePathIds(relatedGeoS3FilePathIDs)

            // get geoDataAndS3File row count
            val isGeoIdAndCountMap = GeoDataAndS3FileDao(geoDB).countByGeoIds(existGeoIDList) ?: hashMapOf()


            // get related isolated geoID list
            val isolatedGeoIDList = arrayListOf<Int>()
            // An area with no count entry is isolated. With the example above, the map {2: 1}
            // leaves only area 1 in the list.
            for (geoID in existGeoIDList) {
                if (isGeoIdAndCountMap[geoID] == null) {
                    isolatedGeoIDList.add(geoID)
                }
            }

            if (0 < isolatedGeoIDList.size) {
                // delete Orphan geoData
                GeoDataDao(geoDB).deleteByGeoIds(isolatedGeoIDList)

                // delete Orphan geoTagDataAndGeoData
                val exitGeoTagIDList = arrayListOf<Int>()

                // Tag ids are collected before the tag-to-area links are deleted, since
                // listByGeoId would no longer find them afterwards. Tags shared by several
                // isolated areas are collected more than once.
                for (geoID in isolatedGeoIDList) {
                    val geoTagAndGeoDataList = GeoTagDataAndGeoDataDao(geoDB).listByGeoId(geoID, null)
                    if (geoTagAndGeoDataList != null) {
                        for (entity in geoTagAndGeoDataList) {
                            exitGeoTagIDList.add(entity.geoTagID)
                        }
                    }
                }

                GeoTagDataAndGeoDataDao(geoDB).deleteByGeoIds(isolatedGeoIDList)

                // get relational geoTagDataAndGeoData row count
                val isGeoTagIdAndCountMap = GeoTagDataAndGeoDataDao(geoDB).countByGeoTagIds(exitGeoTagIDList) ?: hashMapOf()

                // get related isolated geoTagID list
                val isolatedGeoTagIDList = arrayListOf<Int>()

                for (geoTagID in exitGeoTagIDList) {
                    if (isGeoTagIdAndCountMap[geoTagID] == null) {
                        isolatedGeoTagIDList.add(geoTagID)
                    }
                }

                // delete Orphan geoTagData
                if(0 < isolatedGeoTagIDList.size) {
                    // Tag rows and their notice rows are removed together, so no notice row refers
                    // to a deleted tag.
                    GeoTagDataDao(geoDB).deleteByIds(isolatedGeoTagIDList)

                    // delete Orphan geotagData and NoticeData
                    GeoTagDataAndNoticeDataDao(geoDB).deleteByGeoTagIds(isolatedGeoTagIDList)
                }
            }

            // Also returns true when nothing became isolated and only the path row and its links
            // were deleted.
            return true
        }
    }
}
