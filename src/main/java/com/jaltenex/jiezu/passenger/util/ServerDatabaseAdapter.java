/*
 * Stores one set of server endpoints (main, secondary, XMPP and UDP hosts with their ports) in a
 * single SQLite table and reads it back as a LocationServerModel. The constructor only builds the
 * DBHelper, and the database file is opened in open(). open() must run before insert, clear,
 * getServerInfo or close, because db stays null until then. insert appends a row without removing
 * earlier ones, so a caller that wants exactly one record calls clear() first. getServerInfo reads
 * only the first row the query returns, or returns null when the table is empty.
 */
package com.jaltenex.jiezu.passenger.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltenex.jiezu.passenger.model.LocationServerModel;

/**
 * 服务器地址信息数据库适配器.<br>
 * 
 */
public class ServerDatabaseAdapter {

	/**
	 * Building the helper does not touch the database file; the file and table are created when
	 * open() first asks for a writable database.
	 */
	public ServerDatabaseAdapter(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 打开数据库
	 */
	public void open() {
		// Creates the table through DBHelper.onCreate on first use; later calls reuse the same
		// file. MapUI and the push service open it from different threads, so the first use is
		// serialised.
		synchronized (ServerDatabaseAdapter.class) {
			db = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		// Needs a prior open(), since db is only assigned there.
		db.close();
	}

	/**
	 * 插入数据 <li>主服务器地址</li> <li>主服务器端口</li> <li>备用服务器地址</li> <li>备用服务器端口</li>
	 * <li>XMPP服务器地址</li> <li>XMPP服务器端口</li> <li>UDP服务器地址</li> <li>UDP服务器端口</li>
	 * 
	 * @param server
	 */
	public void insert(LocationServerModel server) {
		// The ports are ints, but their columns are declared varchar, which gives them TEXT
		// affinity in SQLite, so they are stored as text such as "5222".
		ContentValues values = new ContentValues();
		values.put("MAIN_SERVER", server.mainServer);
		values.put("MAIN_SERVER_PORT", server.mainServerPort);
		values.put("SECONDARY_SERVER", server.secondaryServer);
		values.put("SECONDARY_SERVER_PORT", server.secondaryServerPort);
		values.put("XMPP_SERVER", server.xmppServer);
		values.put("XMPP_PORT", server.xmppServerPort);
		values.put("UDP_SERVER", server.udpServer);
		values.put("UDP_PORT", server.udpServerPort);
		// Every call adds a new row with a fresh _id, and rows from earlier calls remain.
		db.insert(DATABASE_TABLE, null, values);
	}

	/**
	 * 清空数据
	 */
	public void clear() {
		// A null where clause deletes every row, so the next getServerInfo returns null until
		// insert runs again.
		db.delete(DATABASE_TABLE, null, null);
	}

	/**
	 * 获取服务器信息
	 * 
	 * @return
	 */
	public LocationServerModel getServerInfo() {
		// There is no selection and no ORDER BY, so with several rows the row read below is
		// whichever SQLite returns first.
		Cursor cursor = db.query(DATABASE_TABLE, new String[] { ID, MAIN_SERVER,
				MAIN_SERVER_PORT, SECONDARY_SERVER, SECONDARY_SERVER_PORT,
				XMPP_SERVER, XMPP_PORT, UDP_SERVER, UDP_PORT }, null, null, null,
				null, null);
		LocationServerModel server = null;
		// On a fresh cursor, moveToNext moves to the first row. When the table is empty it returns
		// false and the method returns null.
		if (cursor.moveToNext()) {
			server = new LocationServerModel();
			server.mainServer = cursor.getString(cursor
					.getColumnIndex(MAIN_SERVER));

			// getInt converts the stored text back to a number, so "8080" is read as 8080.
			server.mainServerPort = cursor.getInt(cursor
					.getColumnIndex("MAIN_SERVER_PORT"));

			server.secondaryServer = cursor.getString(cursor
					.getColumnIndex("SECONDARY_SERVER"));

			server.secondaryServerPort = cursor.getInt(cursor
					.getColumnIndex("SECONDARY_SERVER_PORT"));

			server.xmppServer = cursor.getString(cursor
					.getColumnIndex("XMPP_SERVER"));

			server.xmppServerPort = cursor.getInt(cursor
					.getColumnIndex("XMPP_PORT"));

			server.udpServer = cursor.getString(cursor
					.getColumnIndex("UDP_SERVER"));
			server.udpServerPort = cursor.getInt(cursor
					.getColumnIndex("UDP_PORT"));
		}
		// The cursor is closed on both the empty and the found path before returning.
		cursor.close();
		return server;
	}

	/**
	 * <li>数据库名</li> 共8个字段 <li>主服务器地址:MAIN_SERVER</li> <li>主服务器端口:MAIN_SERVER_PORT</li>
	 * <li>备用服务器地址:SECONDARY_SERVER</li> <li>备用服务器端口:SECONDARY_SERVER_PORT</li>
	 * <li>XMPP服务器地址:XMPP_SERVER</li> <li>XMPP服务器端口:XMPP_PORT</li>
	 * <li>UDP服务器地址:UDP_SERVER</li> <li>UDP服务器端口:UDP_PORT</li>
	 */
	private static final String DATABASE_NAME = "SERVER_INFO.db";
	/**
	 * <li>数据库的版本号</li>
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * <li>数据表名</li>
	 */
	private static final String DATABASE_TABLE = "ServerInfo";

	/**
	 * <li>数据库对象的引用</li>
	 */
	private SQLiteDatabase db;
	/**
	 * <li>上下文的对象</li>
	 */
	private final Context context;
	/**
	 * <li>数据库辅助类对象</li>
	 */
	private DBHelper dbHelper;
	/**
	 * 自增主键
	 */
	private static final String ID = "_id";
	// 主服务器地址
	private static final String MAIN_SERVER = "MAIN_SERVER";
	// 主服务器端口
	private static final String MAIN_SERVER_PORT = "MAIN_SERVER_PORT";
	// 辅助地址
	private static final String SECONDARY_SERVER = "SECONDARY_SERVER";
	// 辅助端口
	private static final String SECONDARY_SERVER_PORT = "SECONDARY_SERVER_PORT";
	// xmppserver
	private static final String XMPP_SERVER = "XMPP_SERVER";
	// xmpp port
	private static final String XMPP_PORT = "XMPP_PORT";
	// udp ip
	private static final String UDP_SERVER = "UDP_SERVER";
	// udp端口
	private static final String UDP_PORT = "UDP_PORT";

	/**
	 * 数据库辅助类
	 * 
	 */
	private static class DBHelper extends SQLiteOpenHelper {
		/**
		 * 构造函数
		 * 
		 * @param context
		 *            上下文对象
		 * @param name
		 *            数据库名称
		 * @param factory
		 * @param version
		 *            数据库版本
		 */
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			// A null factory makes SQLite use its default cursor implementation.
			super(context, name, factory, version);
		}

		/**
		 * 实现创建表的操作
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id autoincrements and all eight data columns are varchar(20). SQLite does not
			// enforce that length, so longer host names are still stored whole.
			String sql = "CREATE TABLE " + DATABASE_TABLE + "(" + ID
					+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ MAIN_SERVER + " varchar(20), "
					+ MAIN_SERVER_PORT + " varchar(20), "
					+ SECONDARY_SERVER + " varchar(20), "
					+ SECONDARY_SERVER_PORT + " varchar(20) ,"
					+ XMPP_SERVER + " varchar(20) , " + XMPP_PORT
					+ " varchar(20), " + UDP_SERVER + " varchar(20), "
					+ UDP_PORT + " varchar(20))";
			db.execSQL(sql);
		}

		/**
		 * 更新数据库的操作
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
