/*
 * Singleton SQLite helper over three local tables: stamps recorded per coordinate id, likes of geo
 * objects, and likes of comments. Each row has an auto-assigned _id, a string key and a
 * millisecond time, and each table is indexed on key and time, plus name for stamps. Callers get
 * the one instance from getInstance and then use the has, insert, delete, count and update
 * methods, which open the readable or writable database on demand. readStamp maps a cursor row to
 * a Stamp, both inside getStampsByCoordinate and for callers walking the cursor from
 * queryAllStamps.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class GeoDatabase extends SQLiteOpenHelper {

    /**
     * Shared by every caller; built from the application context so it holds no activity.
     */
    private static GeoDatabase instance;
    /**
     * A version-1 database has only the stamp table; onUpgrade adds the two like tables when
     * moving to 2 or later.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "my_database";

    public static final String STAMP_TABLE_NAME = "stamp";
    public static final String STAMP_TABLE_FIELD_ID =  "_id";
    public static final String STAMP_TABLE_FIELD_COORDINATE_ID = "coordinate_id";
    public static final String STAMP_TABLE_FIELD_NAME = "name";
    public static final String STAMP_TABLE_FIELD_TOP_PICTURE_THUMBNAIL_FILE_NAME = "top_picture_thumbnail_file_name";
    public static final String STAMP_TABLE_FIELD_STAMP_TIME =  "stamp_time";
    /**
     * _id is INTEGER PRIMARY KEY, so SQLite assigns the next rowid when an insert binds NULL to
     * it; coordinate_id and stamp_time are required, name and the thumbnail may be NULL.
     */
    private static final String CREATE_STAMP_TABLE = "CREATE TABLE " + STAMP_TABLE_NAME + " (" +
            STAMP_TABLE_FIELD_ID + " INTEGER PRIMARY KEY NOT NULL, " +
            STAMP_TABLE_FIELD_COORDINATE_ID + " TEXT NOT NULL, " +
            STAMP_TABLE_FIELD_NAME + " TEXT, " +
            STAMP_TABLE_FIELD_TOP_PICTURE_THUMBNAIL_FILE_NAME + " TEXT, " +
            STAMP_TABLE_FIELD_STAMP_TIME + " INTEGER NOT NULL" +
            " ) ;";
    /**
     * Index names share one namespace across the database, so each one is prefixed with its table
     * name.
     */
    private static final String CREATE_STAMP_TABLE_COORDINATE_ID_INDEX
            = "CREATE INDEX " + STAMP_TABLE_NAME + "_table_coordinate_id_index ON " + STAMP_TABLE_NAME + " (" + STAMP_TABLE_FIELD_COORDINATE_ID + ") ;";
    private static final String CREATE_STAMP_TABLE_TIME_INDEX
            = "CREATE INDEX " + STAMP_TABLE_NAME + "_table_stamp_time_index ON " + STAMP_TABLE_NAME + " (" + STAMP_TABLE_FIELD_STAMP_TIME + ") ;";
    private static final String CREATE_STAMP_TABLE_NAME_INDEX
            = "CREATE INDEX " + STAMP_TABLE_NAME + "_table_point_name_index ON " + STAMP_TABLE_NAME + " (" + STAMP_TABLE_FIELD_NAME + ") ;";

    public static final String LIKES_OF_GEO_OBJECT_TABLE_NAME = "likes_of_geo_object";
    public static final String LIKES_OF_GEO_OBJECT_TABLE_FIELD_ID =  "_id";
    public static final String LIKES_OF_GEO_OBJECT_TABLE_FIELD_COORDINATE_ID = "coordinate_id";
    public static final String LIKES_OF_GEO_OBJECT_TABLE_FIELD_TIME =  "time";
    private static final String CREATE_LIKES_OF_GEO_OBJECT_TABLE = "CREATE TABLE " + LIKES_OF_GEO_OBJECT_TABLE_NAME
            + " (" +
            LIKES_OF_GEO_OBJECT_TABLE_FIELD_ID + " INTEGER PRIMARY KEY NOT NULL, " +
            LIKES_OF_GEO_OBJECT_TABLE_FIELD_COORDINATE_ID + " TEXT NOT NULL, " +
            LIKES_OF_GEO_OBJECT_TABLE_FIELD_TIME + " INTEGER NOT NULL" +
            " ) ;";
    private static final String CREATE_LIKES_OF_GEO_OBJECT_TABLE_COORDINATE_ID_INDEX
            = "CREATE INDEX " + LIKES_OF_GEO_OBJECT_TABLE_NAME + "_table_coordinate_id_index ON " + LIKES_OF_GEO_OBJECT_TABLE_NAME + " (" + LIKES_OF_GEO_OBJECT_TABLE_FIELD_COORDINATE_ID + ") ;";
    private static final String CREATE_LIKES_OF_GEO_OBJECT_TABLE_TIME_INDEX
            = "CREATE INDEX " + LIKES_OF_GEO_OBJECT_TABLE_NAME + "_table_time_index ON " + LIKES_OF_GEO_OBJECT_TABLE_NAME + " (" + LIKES_OF_GEO_OBJECT_TABLE_FIELD_TIME + ") ;";

    public static final String LIKES_OF_COMMENT_TABLE_NAME = "likes_of_comment";
    public static final String LIKES_OF_COMMENT_TABLE_FIELD_ID = "_id";
    public static final String LIKES_OF_COMMENT_TABLE_FIELD_COMMENT_ID = "comment_id";
    public static final String LIKES_OF_COMMENT_TABLE_FIELD_TIME =  "time";
    private static final String CREATE_LIKES_OF_COMMENT_TABLE = "CREATE TABLE " + LIKES_OF_COMMENT_TABLE_NAME
            + " (" +
            LIKES_OF_COMMENT_TABLE_FIELD_ID + " INTEGER PRIMARY KEY NOT NULL, " +
            LIKES_OF_COMMENT_TABLE_FIELD_COMMENT_ID + " TEXT NOT NULL, " +
            LIKES_OF_COMMENT_TABLE_FIELD_TIME + " INTEGER NOT NULL" +
            " ) ;";
    private static final String CREATE_LIKES_OF_COMMENT_TABLE_COMMENT_ID_INDEX
            = "CREATE INDEX " + LIKES_OF_COMMENT_TABLE_NAME + "_table_coordinate_id_index ON " + LIKES_OF_COMMENT_TABLE_NAME + " (" + LIKES_OF_COMMENT_TABLE_FIELD_COMMENT_ID + ") ;";
    private static final String CREATE_LIKES_OF_COMMENT_TABLE_TIME_INDEX
            = "CREATE INDEX " + LIKES_OF_COMMENT_TABLE_NAME + "_table_time_index ON " + LIKES_OF_COMMENT_TABLE_NAME + " (" + LIKES_OF_COMMENT_TABLE_FIELD_TIME + ") ;";


    /**
     * Looks up every column by name, so the cursor must include all five stamp columns (as SELECT
     * * does) and be positioned on a row; a missing column gives index -1 from getColumnIndex.
     */
    public static Stamp readStamp(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(STAMP_TABLE_FIELD_ID));
        String coordinateId = cursor.getString(cursor.getColumnIndex(STAMP_TABLE_FIELD_COORDINATE_ID));
        String name = cursor.getString(cursor.getColumnIndex(STAMP_TABLE_FIELD_NAME));
        String topPictureThumbnailFileName = cursor.getString(cursor.getColumnIndex(STAMP_TABLE_FIELD_TOP_PICTURE_THUMBNAIL_FILE_NAME));
        long stampTime = cursor.getLong(cursor.getColumnIndex(STAMP_TABLE_FIELD_STAMP_TIME));

        return new Stamp(id, coordinateId, name, topPictureThumbnailFileName, stampTime);
    }

    /**
     * The table is created before its indexes because CREATE INDEX needs the table to exist; the
     * two like-table helpers follow the same order.
     */
    private void createStampTable(SQLiteDatabase db) {
        db.execSQL(CREATE_STAMP_TABLE);
        db.execSQL(CREATE_STAMP_TABLE_COORDINATE_ID_INDEX);
        db.execSQL(CREATE_STAMP_TABLE_TIME_INDEX);
        db.execSQL(CREATE_STAMP_TABLE_NAME_INDEX);
    }

    private void createLikesOfGeoObjectTable(SQLiteDatabase db) {
        db.execSQL(CREATE_LIKES_OF_GEO_OBJECT_TABLE);
        db.execSQL(CREATE_LIKES_OF_GEO_OBJECT_TABLE_COORDINATE_ID_INDEX);
        db.execSQL(CREATE_LIKES_OF_GEO_OBJECT_TABLE_TIME_INDEX);
    }

    private void createLikesOfCommentTable(SQLiteDatabase db) {
        db.execSQL(CREATE_LIKES_OF_COMMENT_TABLE);
        db.execSQL(CREATE_LIKES_OF_COMMENT_TABLE_COMMENT_ID_INDEX);
        db.execSQL(CREATE_LIKES_OF_COMMENT_TABLE_TIME_INDEX);
    }

    /**
     * Private so that getInstance is the only way to build one.
     */
    private GeoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads calling at once cannot build two helpers; after the first call
     * the context argument is ignored.
     */
    public static synchronized GeoDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new GeoDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Runs only when the database file does not exist yet, so a fresh install gets all three
     * tables at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createStampTable(db);
        createLikesOfGeoObjectTable(db);
        createLikesOfCommentTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a move from version 1 to 2 or above runs statements; upgrades starting at version 2
        // or higher execute nothing here.
        if(oldVersion < 2 && newVersion >= 2) {
            createLikesOfGeoObjectTable(db);
            createLikesOfCommentTable(db);
        }
    }

    /**
     * Counts matching rows instead of fetching them; true when at least one stamp has this
     * coordinate id, false on a zero count or a null cursor.
     */
    public boolean hasStamp(String coordinateId) {
        SQLiteDatabase db = getReadableDatabase();
        boolean ret = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + STAMP_TABLE_NAME + " WHERE " + STAMP_TABLE_FIELD_COORDINATE_ID + "=?", new String[]{coordinateId});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                ret = cursor.getLong(0) > 0;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Same count pattern as hasStamp, over the geo-object likes table.
     */
    public boolean hasGeoObjectLike(String coordinateId) {
        SQLiteDatabase db = getReadableDatabase();
        boolean ret = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + LIKES_OF_GEO_OBJECT_TABLE_NAME + " WHERE " + LIKES_OF_GEO_OBJECT_TABLE_FIELD_COORDINATE_ID + "=?", new String[]{coordinateId});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                ret = cursor.getLong(0) > 0;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Same count pattern as hasStamp, keyed by comment id in the comment likes table.
     */
    public boolean hasCommentLike(String commentId) {
        SQLiteDatabase db = getReadableDatabase();
        boolean ret = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + LIKES_OF_COMMENT_TABLE_NAME + " WHERE " + LIKES_OF_COMMENT_TABLE_FIELD_COMMENT_ID + "=?", new String[]{commentId});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                ret = cursor.getLong(0) > 0;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Inserts one stamp stamped with the current wall-clock time in milliseconds and returns the
     * new row id. Null strings are bound as NULL; a null coordinateId therefore meets the NOT NULL
     * constraint and the insert fails. A -1 result from executeInsert is turned into an
     * SQLiteException, so callers never see -1.
     */
    public long insertStamp(String coordinateId, String name, String topPictureThumbnailFileName) {
        SQLiteDatabase db = getWritableDatabase();
        // VALUES fills columns by position, so the binds must follow the CREATE TABLE order: _id,
        // coordinate_id, name, thumbnail, stamp_time.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + STAMP_TABLE_NAME + " VALUES(?, ?, ?, ?, ?)");
        statement.bindNull(1);
        if(coordinateId == null) {
            statement.bindNull(2);
        }
        else {
            statement.bindString(2, coordinateId);
        }
        if(name == null) {
            statement.bindNull(3);
        }
        else {
            statement.bindString(3, name);
        }
        if(topPictureThumbnailFileName == null) {
            statement.bindNull(4);
        }
        else {
            statement.bindString(4, topPictureThumbnailFileName);
        }
        statement.bindLong(5, System.currentTimeMillis());
        long ret = statement.executeInsert();
        // Closed before the -1 check so the statement is released on that path too.
        statement.close();
        if(ret == -1) {
            throw new SQLiteException("Failed to INSERT INTO " + STAMP_TABLE_NAME);
        }
        return ret;
    }

    /**
     * Binds _id as NULL for an assigned rowid and the current time in milliseconds; bindString
     * rejects null, so coordinateId must be non-null. Duplicate likes for one coordinate are not
     * prevented here.
     */
    public long insertGeoObjectLike(String coordinateId) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + LIKES_OF_GEO_OBJECT_TABLE_NAME + " VALUES(?, ?, ?)");
        statement.bindNull(1);
        statement.bindString(2, coordinateId);
        statement.bindLong(3, System.currentTimeMillis());
        long ret = statement.executeInsert();
        statement.close();
        if(ret == -1) {
            throw new SQLiteException("Failed to INSERT INTO " + LIKES_OF_GEO_OBJECT_TABLE_NAME);
        }
        return ret;
    }

    /**
     * Same shape as insertGeoObjectLike, keyed by comment id; commentId must be non-null for
     * bindString.
     */
    public long insertCommentLike(String commentId) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + LIKES_OF_COMMENT_TABLE_NAME + " VALUES(?, ?, ?)");
        statement.bindNull(1);
        statement.bindString(2, commentId);
        statement.bindLong(3, System.currentTimeMillis());
        long ret = statement.executeInsert();
        statement.close();
        if(ret == -1) {
            throw new SQLiteException("Failed to INSERT INTO " + LIKES_OF_COMMENT_TABLE_NAME);
        }
        return ret;
    }

    /**
     * Returns an open cursor over all stamps, newest stamp_time first; the caller owns it, must
     * close it, and can map rows with readStamp.
     */
    public Cursor queryAllStamps() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM " + STAMP_TABLE_NAME + " ORDER BY " + STAMP_TABLE_FIELD_STAMP_TIME + " DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Reads every matching row into a Stamp; the query has no ORDER BY, so list order is whatever
     * SQLite returns. No match gives an empty list, never null.
     */
    public List<Stamp> getStampsByCoordinate(String coordinateId) {
        SQLiteDatabase db = getReadableDatabase();
        List<Stamp> result = new ArrayList<>();
        String sql = "SELECT * FROM " + STAMP_TABLE_NAME + " WHERE " + STAMP_TABLE_FIELD_COORDINATE_ID + "=?";
        Cursor cursor = db.rawQuery(sql, new String[]{coordinateId});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    result.add(readStamp(cursor));
                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return result;
    }

    /**
     * True when a row with this _id was removed. The id goes in as a string; the column's integer
     * affinity converts it for the comparison, e.g. "5" matches _id 5.
     */
    public boolean deleteStamp(long id) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(STAMP_TABLE_NAME,
                STAMP_TABLE_FIELD_ID + "=?",
                new String[] { String.valueOf(id) })
                > 0;
    }

    /**
     * Removes every stamp at the coordinate; false only when none existed.
     */
    public boolean deleteStampsByCoordinate(String coordinateId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(STAMP_TABLE_NAME,
                        STAMP_TABLE_FIELD_COORDINATE_ID + "=?",
                        new String[] { coordinateId })
                > 0;
    }

    /**
     * Removes all likes for the coordinate in one statement, so repeated likes are cleared
     * together.
     */
    public boolean deleteGeoObjectLikes(String coordinateId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(LIKES_OF_GEO_OBJECT_TABLE_NAME,
                        LIKES_OF_GEO_OBJECT_TABLE_FIELD_COORDINATE_ID + "=?",
                        new String[] { coordinateId })
                > 0;
    }

    /**
     * Removes all likes for the comment; false when there were none.
     */
    public boolean deleteCommentLikes(String commentId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(LIKES_OF_COMMENT_TABLE_NAME,
                        LIKES_OF_COMMENT_TABLE_FIELD_COMMENT_ID + "=?",
                        new String[] { commentId })
                > 0;
    }

    /**
     * -1 means no count could be read, which keeps it apart from a real count of 0.
     */
    public long countStamps() {
        SQLiteDatabase db = getReadableDatabase();
        long ret = -1;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + STAMP_TABLE_NAME, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Overwrites all four data columns of the row with this _id, binding null strings as NULL, and
     * returns the number of rows changed: 1 on success, 0 when the id does not exist. Unlike
     * insertStamp, the caller supplies stampTime, so an update can keep the original time.
     */
    public long updateStamp(long id, String coordinateId, String name, String topPictureThumbnailFileName, long stampTime) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("UPDATE " + STAMP_TABLE_NAME + " SET "
                + STAMP_TABLE_FIELD_COORDINATE_ID + "=?, "
                + STAMP_TABLE_FIELD_NAME + "=?, "
                + STAMP_TABLE_FIELD_TOP_PICTURE_THUMBNAIL_FILE_NAME + "=?, "
                + STAMP_TABLE_FIELD_STAMP_TIME + "=? "
                + " WHERE " +STAMP_TABLE_FIELD_ID + "=?");
        if(coordinateId == null) {
            statement.bindNull(1);
        }
        else {
            statement.bindString(1, coordinateId);
        }
        if(name == null) {
            statement.bindNull(2);
        }
        else {
            statement.bindString(2, name);
        }
        if(topPictureThumbnailFileName == null) {
            statement.bindNull(3);
        }
        else {
            statement.bindString(3, topPictureThumbnailFileName);
        }
        statement.bindLong(4, stampTime);
        // Parameter 5 is the WHERE _id, after the four SET values.
        statement.bindLong(5, id);
        long ret = statement.executeUpdateDelete();
        statement.close();
        return ret;
    }

}
