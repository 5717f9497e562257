/*
 * Stores location records (latitude, longitude, altitude and a text tag) in one SQLite table and
 * mirrors them in the public locations list. onCreate builds the table, loadLocations replaces the
 * list with every stored row, and addLocation appends a record to the list and inserts it into the
 * table.
 */
package uk.co.velsarex.proteus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

/**
 * SQLite helper for one locations table. database must be assigned before loadLocations or
 * addLocation is called.
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String TAG = "DBHelper";

	public static final String DBNAME = "manta.db";
	public static final String LOCNAME = "locations";
	public static final int DBVER = 1;

	// Column names in the Locations table
	public static final String C_ID = "_id";
	public static final String C_LAT = "lat";
	public static final String C_LON = "long";
	public static final String C_ALT = "alt";
	public static final String C_TAG = "tag";

	public SQLiteDatabase database;

	private final String[] all_cols = new String[] { C_ID, C_LAT, C_LON, C_ALT,
			C_TAG };

	public LinkedList<LocRecord> locations = new LinkedList<LocRecord>();

	/**
	 * No cursor factory is passed, and SQLiteOpenHelper calls onCreate only when the database file
	 * does not yet exist.
	 */
	public DBHelper(Context context) {
		super(context,DBNAME, null, DBVER);
	}

	public void onCreate(SQLiteDatabase db) {
		// SQLite fills _id on insert, and alt is the only nullable column.
		String sql_statement = "create table " + LOCNAME + " (" + 
				C_ID + " integer primary key autoincrement, " + 
				C_LAT + " real not null, " + 
				C_LON + " real not null, " + 
				C_ALT + " real, " +
				C_TAG + " text not null)";
		db.execSQL(sql_statement);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "TODO: should upgrade database from ver " + oldVersion
				+ " to ver " + newVersion);
	}

	public void loadLocations() {
		// The list is cleared first so repeated loads do not duplicate records.
		locations.clear();
		// No selection or ordering is given, so every row comes back in whatever order SQLite
		// returns.
		Cursor c = database.query(LOCNAME, all_cols, null, null, null, null, null, null);
		while (c.moveToNext()){
			LocRecord r = new LocRecord();
			// must match order from all_cols
			r.id = c.getInt(0);
			r.lat = c.getDouble(1);
			r.lon = c.getDouble(2);
			r.alt = c.getDouble(3);
			r.tag = c.getString(4);
			Log.d(TAG, "LocRecord: "+r.id+" lat="+r.lat+" lon="+r.lon+" alt="+r.alt+" tag="+r.tag);
			locations.add(r);
		}
		c.close();
	}

	public void addLocation(LocRecord r) {
		Log.d(TAG, "addLocation called!");

		// _id is left out, so SQLite assigns the next key.
		ContentValues values = new ContentValues();
		values.put(C_LAT, r.lat);
		values.put(C_LON, r.lon);
		values.put(C_ALT, r.alt);
		values.put(C_TAG, r.tag);
		locations.add(r);

		database.insert(LOCNAME, null, values);					
		Log.d(TAG, "inserting LocRecord: "+r.lat+", "+r.lon);
	}

	public LocRecord findLocation(LocRecord r) {
		return null;
	}


	/**
	 * A plain mutable record; id holds the _id column when the record is loaded from the table.
	 */
	public static class LocRecord {
		public double lat;
		public double lon;
		public double alt;
		public String tag;
		public int id;
	}
}
