/*
 * Keeps a SQLite table of coordinate ids for which a remove request was sent, with the time each
 * was added. The constructor opens the writable database once, which creates the table on first
 * use, and every method uses that handle until close.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class RemoveRequestDb extends SQLiteOpenHelper {
	private SQLiteDatabase database;
	
	public RemoveRequestDb(Context context) {
		super(context, "db", null,  1);
		database = getWritableDatabase();
	}
	
	public boolean hasRemoveRequest(String coordinateId) {
		// Only existence matters, so at most one row is fetched.
		Cursor cursor = database.query("remove_request", new String[]{"_id"}, "coordinate_id=?", new String[]{coordinateId}, null, null, null, "1");
		boolean hasRemoveRequest = cursor.getCount() > 0;
		cursor.close();
		return hasRemoveRequest;
	}
	
	public boolean addRemoveRequest(String coordinateId) {
		SQLiteStatement statement = database.compileStatement("INSERT INTO remove_request VALUES (?, ?, ?);");
		// A null id lets SQLite assign the primary key.
		statement.bindNull(1);  // _id
		statement.bindString(2,  coordinateId);
		statement.bindLong(3,  System.currentTimeMillis());
		
		long id = statement.executeInsert();
		statement.close();
		
		// executeInsert returns -1 when the row couldn't be inserted.
		return id != -1;
	}

	@Override
	public void close() {
		if(database.isOpen())
			database.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE remove_request (_id INTEGER PRIMARY KEY, coordinate_id VERCHAR, datetime INTEGER ) ;");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
