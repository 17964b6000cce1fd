/*
 * Stores and reads Alarm_Message records in one of four same-shaped SQLite tables, chosen by the
 * table name each method receives. The constructor only builds an AlarmDbHelper; open must run
 * before any other call because it assigns the database handle that every query uses. Writes go
 * through createContentValues, which flattens a message into columns: enums become their names,
 * the received time becomes formatted text and the flag array becomes a bit mask. Reads undo the
 * same mapping by fixed column index, so the projection order and those indexes must stay in step.
 */
package com.renraro.swanmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParsePosition;
import java.util.ArrayList;

public class AlarmDbAdapter {
	/**
	 * Column and table names; they must match the schema text in AlarmDbHelper, which spells the
	 * same names out literally.
	 */
	public static final String PRIMARYKEY = "_id";
	public static final String DATABASE_TABLE_ACCEPTED = "acceptedtable";
	public static final String DATABASE_TABLE_CANCELLED = "cancelledtable";
	public static final String DATABASE_TABLE_TIMEDOUT = "timedouttable";
	public static final String DATABASE_TABLE_REMOTE_ACCEPTED = "remoteacceptedtable";
	public static final String ALARM_ID = "alarm_id";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String DETAILS = "details";
	public static final String CLIENTPHONENUMBER = "clientphonenumber";
	public static final String CLIENTPHONENUMBER_UI = "clientphonenumber_ui";
	public static final String CLIENTPHONENUMBER_EXT = "clientphonenumber_ext";
	public static final String ALARMDELIVERYPHONENUMBER = "alarmdeliveryphonenumber";
	public static final String CANCEL_CODE = "cancel_code";
	public static final String EXTEND_CODE = "extend_code";
	public static final String SOUND_TIME = "sound_time";
	public static final String ALARM_TIME = "alarm_time";
	public static final String VIBRATE = "vibrate";
	public static final String STATUS = "status";
	public static final String RECEIVED_TIME = "received_time";
	public static final String FLAGS = "flags";
	public static final String ALARM_TYPE = "alarm_type";
	
	private Context context;
	private SQLiteDatabase database;
	private AlarmDbHelper dbHelper;
	
	public AlarmDbAdapter(Context context) {
		
		this.context = context;
		dbHelper = new AlarmDbHelper(this.context);
	}
	
	//Open the database
	public AlarmDbAdapter open() throws SQLException {
		
		// Creates the database and its tables on first use through AlarmDbHelper.onCreate.
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	//Close the database
	public void close() {
		
		// Closes the handle opened by open; calling open again obtains a fresh one from the
		// helper.
		dbHelper.close();
	}
	
	/**
	 * Returns the new _id, or -1 if SQLite rejects the row, for example when a not-null column
	 * gets null.
	 */
	public long createAlarm_Message(Alarm_Message alarm, String DATABASE_TABLE) {
		
		ContentValues initialValues = createContentValues(alarm);
		return database.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean updateAlarm_Message(long rowId, Alarm_Message alarm, String DATABASE_TABLE) {
		
		ContentValues updateValues = createContentValues(alarm);
		// rowId is a long, so it is concatenated straight into the WHERE text; the result is true
		// only when a row with that _id existed and was rewritten.
		return database.update(DATABASE_TABLE, updateValues, PRIMARYKEY + "=" + rowId, null) > 0;
	}
	
	public boolean deleteAlarm_Message(long rowId, String DATABASE_TABLE) {
		
		return database.delete(DATABASE_TABLE, PRIMARYKEY + "=" + rowId, null) > 0;
	}
	
	public int deleteAllAlarm_Messages(String DATABASE_TABLE) {
		
		// A WHERE clause of "1" matches every row and makes delete return the number removed; with
		// a null clause the count would come back as 0.
		return database.delete(DATABASE_TABLE, "1", null);
	}
	
	public Cursor fetchAllAlarm_Messages(String DATABASE_TABLE) {
		
		// Returns an open cursor the caller must close; received_time is TEXT, so DESC orders by
		// the formatted string rather than by instant.
		return database.query(DATABASE_TABLE, new String[] {PRIMARYKEY, 
															ALARM_ID, 
															NAME, 
															ADDRESS, 
															DETAILS, 
															CLIENTPHONENUMBER, 
															CLIENTPHONENUMBER_UI, 
															CLIENTPHONENUMBER_EXT, 
															ALARMDELIVERYPHONENUMBER,
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE},
							null,
							null,
							null,
							null, 
							RECEIVED_TIME + " DESC");	//Descending order
	}
	
	/**
	 * The returned cursor is already on its first row when one matches; with no match moveToFirst
	 * fails and the cursor is empty. The caller closes it.
	 */
	public Cursor fetchAlarm_Message_Cursor(long rowId, String DATABASE_TABLE) throws SQLException {
		
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {PRIMARYKEY,
															ALARM_ID,
															NAME,
															ADDRESS,
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT, 
															ALARMDELIVERYPHONENUMBER,
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE}, 
							PRIMARYKEY + "=" + rowId, 
							null, 
							null, 
							null, 
							RECEIVED_TIME + " DESC");
		
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		
		return mCursor;
	}
	
	/**
	 * Reads one row into a new Alarm_Message; if no row has that _id, the freshly constructed
	 * message is returned unchanged.
	 */
	public Alarm_Message fetchAlarm_Message(long rowId, String DATABASE_TABLE) throws SQLException {
		
		Alarm_Message message = new Alarm_Message();
		
		Cursor mCursor = database.query(DATABASE_TABLE, new String[] {PRIMARYKEY,
															ALARM_ID,
															NAME,
															ADDRESS,
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT,
															ALARMDELIVERYPHONENUMBER,
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE},
							PRIMARYKEY + "=" + rowId, 
							null,
							null, 
							null, 
							null);
		
		// Indexes 0 to 17 follow the projection order above, so adding or moving a column means
		// changing both.
		if (mCursor.moveToFirst()) {
			
			message.Db_Key                  = mCursor.getLong(0);
			message.Alarm_ID                = mCursor.getInt(1);
			message.Name                    = mCursor.getString(2);
			message.Address                 = mCursor.getString(3);
			message.Details                 = mCursor.getString(4);
			message.ClientPhoneNumber       = mCursor.getString(5);
			message.ClientPhoneNumber_UI    = mCursor.getString(6);
			message.ClientPhoneNumber_Ext   = mCursor.getString(7);
			message.AlarmDeliveryPhoneNumber = mCursor.getString(8);
			message.CancelCode              = mCursor.getString(9);
			message.ExtendCode              = mCursor.getString(10);
			message.SoundTime               = mCursor.getInt(11);
			message.AlarmTime               = mCursor.getInt(12);
			message.Vibrate                 = mCursor.getInt(13);
			// Enum columns hold name() strings, so renaming an AlarmStatus or AlarmTypes constant
			// makes valueOf throw IllegalArgumentException on older rows.
			message.Status                  = Alarm_Message.AlarmStatus.valueOf(mCursor.getString(14));
			// Parses the text written by createContentValues with the same
			// Alarm_Message.DateFormat, so the two must agree.
			message.ReceivedTime            = Alarm_Message.DateFormat.parse(mCursor.getString(15),new ParsePosition(0));
			// Uses the length of the default Flags array to know how many low bits to unpack.
			message.Flags                   = convertIntToBooleanArray(mCursor.getInt(16), message.Flags.length);
			message.Alarm_Type              = Alarm_Message.AlarmTypes.valueOf(mCursor.getString(17));
		}
		
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		
		return message;
	}
	
	public long fetchCount(String DATABASE_TABLE) {
		
		// The table name is spliced into the SQL, so it must be one of the table constants above.
		String sql = "SELECT COUNT(*) FROM " + DATABASE_TABLE;
		SQLiteStatement statement = database.compileStatement(sql);
		// COUNT(*) yields one row even for an empty table, so the result is 0 rather than an
		// error.
		long s = statement.simpleQueryForLong();
		
		return s;
	}
	
	/**
	 * Same column mapping as fetchAlarm_Message, applied to every row, newest received_time string
	 * first; an empty table gives an empty list.
	 */
	public ArrayList<Alarm_Message> fetchtAll(String DATABASE_TABLE) {
		
		ArrayList<Alarm_Message> entries = new ArrayList<Alarm_Message>();
		Cursor cursor = database.query(DATABASE_TABLE, new String[] {PRIMARYKEY,
															ALARM_ID,
															NAME,
															ADDRESS,
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT,
															ALARMDELIVERYPHONENUMBER,
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE},
				null,
				null, 
				null, 
				null, 
				RECEIVED_TIME + " DESC"); //Descending order
		if(cursor.moveToFirst()) {
			do {
				Alarm_Message message	   = new Alarm_Message();
				message.Db_Key             = cursor.getLong(0);
				message.Alarm_ID           = cursor.getInt(1);
				message.Name               = cursor.getString(2);
				message.Address            = cursor.getString(3);
				message.Details            = cursor.getString(4);
				message.ClientPhoneNumber  = cursor.getString(5);
				message.ClientPhoneNumber_UI   = cursor.getString(6);
				message.ClientPhoneNumber_Ext  = cursor.getString(7);
				message.AlarmDeliveryPhoneNumber = cursor.getString(8);
				message.CancelCode         = cursor.getString(9);
				message.ExtendCode         = cursor.getString(10);
				message.SoundTime          = cursor.getInt(11);
				message.AlarmTime          = cursor.getInt(12);
				message.Vibrate            = cursor.getInt(13);
				message.Status             = Alarm_Message.AlarmStatus.valueOf(cursor.getString(14));
				message.ReceivedTime       = Alarm_Message.DateFormat.parse(cursor.getString(15),new ParsePosition(0));
				message.Flags              = convertIntToBooleanArray(cursor.getInt(16), message.Flags.length);
				message.Alarm_Type         = Alarm_Message.AlarmTypes.valueOf(cursor.getString(17));
				entries.add(message);
			} while(cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		
		return entries;
	}
	
	/**
	 * _id is left out so SQLite assigns it on insert and an update never changes the key.
	 */
	private ContentValues createContentValues(Alarm_Message alarm) {
		
		ContentValues values = new ContentValues();
		values.put(ALARM_ID, alarm.Alarm_ID);
		values.put(NAME, alarm.Name);
		values.put(ADDRESS, alarm.Address);
		values.put(DETAILS, alarm.Details);
		values.put(CLIENTPHONENUMBER, alarm.ClientPhoneNumber);
		values.put(CLIENTPHONENUMBER_UI, alarm.ClientPhoneNumber_UI);
		values.put(CLIENTPHONENUMBER_EXT, alarm.ClientPhoneNumber_Ext);
		values.put(ALARMDELIVERYPHONENUMBER, alarm.AlarmDeliveryPhoneNumber);
		values.put(CANCEL_CODE, alarm.CancelCode);
		values.put(EXTEND_CODE, alarm.ExtendCode);
		values.put(SOUND_TIME, alarm.SoundTime);
		values.put(ALARM_TIME, alarm.AlarmTime);
		values.put(VIBRATE, alarm.Vibrate);
		values.put(STATUS, alarm.Status.name());
		values.put(RECEIVED_TIME, Alarm_Message.DateFormat.format(alarm.ReceivedTime));
		values.put(FLAGS, convertBooleanArrayToInt(alarm.Flags));
		values.put(ALARM_TYPE, alarm.Alarm_Type.name());
		
		return values;
	}
	
	// Packs the flags into an int, element 0 becoming the lowest bit
	private int convertBooleanArrayToInt(boolean[] source) 
	{
		// Walks the array from its last element to its first, shifting left before each bit, so
		// the last element ends highest: {true,false,true,true} builds 1, 11, 110, 1101, that is
		// 13.
		int result = 0;
		for(int i = 0; i < source.length; i++) {
			result <<= 1;
			if(source[source.length - 1 - i])
				result |= 1;
		}
	
		return result;
	}
	
	// Unpacks the lowest size bits of source, lowest bit into element 0
	private boolean[] convertIntToBooleanArray(int source, int size) {
		
		// Tests and then drops the lowest bit each pass: 13 with size 4 reads 1,0,1,1 and returns
		// {true,false,true,true}, undoing convertBooleanArrayToInt.
		boolean[] result = new boolean[size];
		for (int i = 0; i < size; i++) {
			if ((source & 1) > 0) 
			{
				result[i] = true;
			}
			else
			{
				result[i] = false;
			}
			source >>= 1;
		}
	
		return result;
	}
}
