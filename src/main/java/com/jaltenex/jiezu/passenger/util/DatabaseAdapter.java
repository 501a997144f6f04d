/*
 * Keeps a per-passenger history of bookings in the local SQLite table orders. The helper creates
 * the table on first access. open() must run before any insert, delete or query because it assigns
 * db, and close() releases it afterwards. insertMsg flattens a BookingForPassengerVo, a passenger
 * id and a flag into one row, getOrdersList rebuilds the objects for one passenger, and clearMsg
 * and deleteMsg remove rows by passenger or by row id.
 */
package com.jaltenex.jiezu.passenger.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;

import java.util.ArrayList;
import java.util.List;

public class DatabaseAdapter {

	/**
	 * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version stored in
	 * the database file, so any schema change needs it raised.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "HISTORYORDERS.db";
	private static final String DATABASE_TABLE = "orders";

	/**
	 * Android cursor adapters look for a column named _id, and here it is also the autoincrement
	 * key that orders the history.
	 */
	private static final String ID = "_id";
	private static final String DRIVER = "driver";
	private static final String PLATE_NO = "plate_no";
	private static final String ORDER_TIME = "order_time";
	private static final String CURRENT_POSITION = "current_position";
	private static final String CONTACT = "contact";
	private static final String PASSENGER_ID = "passenger_id";
	private static final String TIPS = "tip";
	private static final String DESTINATION = "destination";
	private static final String FLAG = "flag";
	private static final String SHARING = "sharing";

	private final Context context;

	private DBHelper dbHelper;

	/**
	 * Null until open() is called, and every data method below uses it directly.
	 */
	private SQLiteDatabase db;

	public DatabaseAdapter(Context _context) {
		this.context = _context;
		this.dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void open() {
		this.db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	/**
	 * successOrFailed goes into the flag column, and every other value is copied from a field of
	 * vo or from passengerId.
	 */
	public void insertMsg(BookingForPassengerVo vo, int passengerId,
			int successOrFailed) {
		ContentValues values = new ContentValues();

		values.put(DRIVER, vo.driver);
		values.put(PLATE_NO, vo.plateno);

		values.put(ORDER_TIME, vo.orderTime);
		values.put(CURRENT_POSITION, vo.currentPosition);
		values.put(CONTACT, vo.contact);
		values.put(PASSENGER_ID, passengerId);

		values.put(TIPS, vo.tip);
		values.put(DESTINATION, vo.destination);
		values.put(SHARING, vo.sharing);
		values.put(FLAG, successOrFailed);
		db.insert(DATABASE_TABLE, null, values);
	}
	
	public void clearMsg(int passengerId) {
		db.delete(DATABASE_TABLE, PASSENGER_ID + "=" + passengerId, null);
	}

	/**
	 * _rowIndex is matched against the _id column, so it is the row's key rather than its position
	 * in a list.
	 */
	public void deleteMsg(long _rowIndex) {
		db.delete(DATABASE_TABLE, ID + "=" + _rowIndex, null);
	}

	/**
	 * Rows come back newest first because _id grows with each insert: ids 1, 2 and 3 are returned
	 * as 3, 2, 1. The flag column is not selected, so it is not read back into the objects.
	 */
	public List<BookingForPassengerVo> getOrdersList(String passengerId) {
		String[] columns = new String[] { ID, DRIVER, PLATE_NO, ORDER_TIME,
				CURRENT_POSITION, CONTACT, PASSENGER_ID, TIPS, DESTINATION, SHARING };
		Cursor c = db.query(DATABASE_TABLE, columns, PASSENGER_ID
				+ " = ?", new String[] { String.valueOf(passengerId) }, null, null, ID + " desc");

		List<BookingForPassengerVo> list = new ArrayList<BookingForPassengerVo>();
		while (c.moveToNext()) {
			BookingForPassengerVo msg = new BookingForPassengerVo();
			msg.driver = c.getString(c.getColumnIndex(DRIVER));
			msg.plateno = c.getString(c.getColumnIndex(PLATE_NO));
			msg.orderTime = c.getString(c.getColumnIndex(ORDER_TIME));
			msg.currentPosition = c.getString(c.getColumnIndex(CURRENT_POSITION));
			msg.contact = c.getString(c.getColumnIndex(CONTACT));
			msg.destination = c.getString(c.getColumnIndex(DESTINATION));
			msg.currentPosition = c.getString(c.getColumnIndex(CURRENT_POSITION));
			msg.tip = c.getString(c.getColumnIndex(TIPS));
			msg.sharing = c.getString(c.getColumnIndex(SHARING));
			list.add(msg);
		}
		c.close();
		return list;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file does not exist yet, so a change to this statement
		 * reaches installed copies only through a version change.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sqlString = "CREATE TABLE " + DATABASE_TABLE + "("
			+ ID 	+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," 
			+ DRIVER + " varchar(20), " 
			+ PLATE_NO + " varchar(50), " 
			+ ORDER_TIME + " varchar(50), " 
			+ CURRENT_POSITION + " varchar(50) ," 
			+ CONTACT + " varchar(20) , " 
			+ PASSENGER_ID + " varchar(19), " 
			+ TIPS + " varchar(10), " 
			+ DESTINATION + " varchar(100), " 
			+ FLAG + " varchar(4), " 
			+ SHARING + " varchar(1))";
			db.execSQL(sqlString);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
