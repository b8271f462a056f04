/*
 * Generic base for table access: a subclass names the table, its columns and create SQL, and maps
 * a cursor row to T, while this class supplies lookups, lists, inserts, updates and deletes. Every
 * call goes through a new DBManager and thus the one static database handle it caches.
 */
package com.taltanex.bus.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class Entity<T extends Serializable> {

	protected Context context;

	public Entity(Context c) {
		context = c;
	}

	public abstract String getDBName();

	public abstract String getCreateSQL();

	public abstract String[] getColumns();

	public abstract T bind(Cursor c);

	public SQLiteDatabase getDB() {
		return new DBManager(context).getDB();
	}

	public T getById(int id) {
		Cursor c = query("_id=" + id, null, null, null, null);
		// Only the first matching row is bound; no match gives null.
		T result = c.moveToFirst() ? bind(c) : null;
		c.close();
		return result;
	}

	public T getBy(String column, String value) {
		// The value is bound through "?", but the column name is joined into the SQL as written.
		Cursor c = query(column + "=?", new String[] { value }, null, null, null);
		T result = c.moveToFirst() ? bind(c) : null;
		c.close();
		return result;
	}

	public ArrayList<T> getAll() {
		// With the default null order the rows come back in no guaranteed order; overriding
		// getDefaultOrderBy sets one.
		Cursor c = query(null, null, null, null, getDefaultOrderBy());
		ArrayList<T> result = new ArrayList<T>();
		T temp;
		while (c.moveToNext()) {
			temp = bind(c);
			result.add(temp);
		}

		c.close();

		return result;
	}

	public ArrayList<T> getList(String column, String values, String orderBY) {
		Cursor c = query(column + "=?", new String[] { values }, null, null, orderBY);
		ArrayList<T> result = new ArrayList<T>();
		T temp;
		while (c.moveToNext()) {
			temp = bind(c);
			result.add(temp);
		}

		c.close();

		return result;
	}

	public ArrayList<T> getListLike(String where, String[] values, String orderBY) {
		Cursor c = query(where, values, null, null, orderBY);
		ArrayList<T> result = new ArrayList<T>();
		T temp;
		while (c.moveToNext()) {
			temp = bind(c);
			result.add(temp);
		}

		c.close();

		return result;
	}

	/**
	 * Returns an open cursor that the caller must close, as the helpers above do.
	 */
	public Cursor query(String where, String[] argsW, String groupBy, String having, String orderBy) {
		DBManager db = new DBManager(context);
		return db.getDB().query(getDBName(), getColumns(), where, argsW, groupBy, having, orderBy);
	}

	public String getDefaultOrderBy() {
		return null;
	}

	public long insert(ContentValues cv) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure; update and the deletes
		// return the number of rows affected.
		return getDB().insert(getDBName(), null, cv);
	}

	public int update(ContentValues cv, String where, String[] whereArgs) {
		return getDB().update(getDBName(), cv, where, whereArgs);
	}

	public int delById(int id) {
		return getDB().delete(getDBName(), "_id=" + id, null);
	}

	public int delBy(String column, String value) {
		return getDB().delete(getDBName(), column + "=?", new String[] { value });
	}
}
