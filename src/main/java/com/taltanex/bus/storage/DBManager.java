/*
 * Opens the app's SQLite database through a private SQLiteOpenHelper and caches the handle in a
 * static field, so every DBManager, whatever its context, shares the connection opened by the
 * first getDB call.
 */
package com.taltanex.bus.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.taltanex.bus.domain.OrderDao;

import java.util.Date;

public class DBManager{
	public static final String DB_NAME = "_BUS_966800.db";
	public static final int DB_VERSION = 1;
	
	private DBHelper dbHelper = null;
	private static SQLiteDatabase database = null;
	public Context context = null;
	
	public DBManager(Context c){
		context = c;
	}
	
	public SQLiteDatabase getDB(){
		if(database == null){
			dbHelper = new DBHelper(context, DB_NAME, null, DB_VERSION);
			// Android's getReadableDatabase hands back a writable handle unless opening for
			// writing fails; Entity writes through this one.
			database = dbHelper.getReadableDatabase();
		}
		return database;
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("BUS","现在创建数据库-------" + new Date() + "context:" + context);
			db.execSQL(new OrderDao(context).getCreateSQL());
	
			Log.i("BUS","insert data success!");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String[] tableNames = new String[]{
				"order_",
				"note"
			};
			for (String n : tableNames) {
				// Raising DB_VERSION drops these tables with all their rows and rebuilds the
				// schema via onCreate.
				db.execSQL("drop table if exists " + n);
			}
			onCreate(db);
		}

	}	
}
