/*
 * Creates and versions the SQLite file behind AlarmDbAdapter, giving the accepted, cancelled,
 * timed-out and remote-accepted tables one identical schema.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "alarmdata.db";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE1 = "create table " ;
	/**
	 * Shared column list appended after each table name; every column except _id is not null, so
	 * inserts must supply all of them.
	 */
	private static final String DATABASE_CREATE3 = "(_id "
		    + "integer primary key autoincrement,"
		    + "alarm_id INTEGER not null,"
		    + "name TEXT not null,"
		    + "address TEXT not null,"
		    + "details TEXT not null,"
		    + "clientphonenumber TEXT not null,"
		    + "clientphonenumber_ui TEXT not null,"
		    + "clientphonenumber_ext TEXT not null,"
		    + "alarmdeliveryphonenumber TEXT not null,"
		    + "cancel_code TEXT not null,"
		    + "extend_code TEXT not null,"
		    + "sound_time INTEGER not null,"
		    + "alarm_time INTEGER not null,"
		    + "vibrate INTEGER not null,"
		    + "status TEXT not null,"
		    + "received_time TEXT not null,"
		    + "flags INTEGER not null,"
		    + "alarm_type TEXT not null)";
			
	public AlarmDbHelper(Context context) {
		
		// A null cursor factory means the default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs only when the database file does not yet exist, building the four tables from the same
	 * prefix and column list.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(DATABASE_CREATE1 + AlarmDbAdapter.DATABASE_TABLE_ACCEPTED + DATABASE_CREATE3);
		db.execSQL(DATABASE_CREATE1 + AlarmDbAdapter.DATABASE_TABLE_CANCELLED + DATABASE_CREATE3);
		db.execSQL(DATABASE_CREATE1 + AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT + DATABASE_CREATE3);
		db.execSQL(DATABASE_CREATE1 + AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED + DATABASE_CREATE3);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
