/*
 * Stores mileage records in the distance_info SQLite table. Callers insert a record, find the
 * lowest id, load or update a record by id, or delete them all. Every instance made from the same
 * application context shares one static Helper, so threads use one connection. Each cursor is
 * closed in a finally block.
 */
package cn.garredex.driver.distance.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.garredex.driver.distance.model.DistanceInfo;

/**
 * 行驶里程表(SQLite)
 */
public class DistanceInfoDao {

	private static final String TABLE = "distance_info";
	private static Helper shared;
	private final Helper helper;

	public DistanceInfoDao(Context context) {
		// Locking on the class keeps two threads from building two helpers at once; a different
		// application context replaces the shared helper.
		synchronized (DistanceInfoDao.class) {
			// 同一应用内共用一个连接,界面与计程服务的线程交替读写
			if (shared == null || shared.context != context.getApplicationContext()) {
				shared = new Helper(context.getApplicationContext());
			}
			helper = shared;
		}
	}

	/**
	 * @return 新记录id,失败返回-1
	 */
	public long insertAndGetMes(DistanceInfo info) {
		// SQLiteDatabase.insert returns -1 on failure. The new id is only returned, not set on
		// info, so callers must call setId before updating by id.
		return helper.getWritableDatabase().insert(TABLE, null, toValues(info));
	}

	/**
	 * @return 最小id,没有记录返回-1
	 */
	public int getMinId() {
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT MIN(id) FROM " + TABLE, null);
		try {
			// MIN over an empty table yields one NULL row, so the isNull check turns that case
			// into -1.
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	public DistanceInfo getById(int id) {
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT id, distance, longitude, latitude FROM " + TABLE + " WHERE id = ?",
				new String[] { String.valueOf(id) });
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DistanceInfo info = new DistanceInfo();
			info.setId(cursor.getInt(0));
			info.setDistance(cursor.getFloat(1));
			info.setLongitude(cursor.getDouble(2));
			info.setLatitude(cursor.getDouble(3));
			return info;
		} finally {
			cursor.close();
		}
	}

	public void updateDistanceAndDuration(DistanceInfo info) {
		// toValues omits id, so only distance, longitude and latitude change. An id that no longer
		// exists updates no row and raises no error.
		helper.getWritableDatabase().update(TABLE, toValues(info), "id = ?",
				new String[] { String.valueOf(info.getId()) });
	}

	public void deleteAll() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	private static ContentValues toValues(DistanceInfo info) {
		ContentValues values = new ContentValues();
		values.put("distance", info.getDistance());
		values.put("longitude", info.getLongitude());
		values.put("latitude", info.getLatitude());
		return values;
	}

	private static class Helper extends SQLiteOpenHelper {
		final Context context;

		Helper(Context context) {
			super(context, "distance.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT never reuses ids, so after deleteAll new records get ids above the old
			// ones rather than starting again at 1.
			db.execSQL("CREATE TABLE " + TABLE
					+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, distance REAL, longitude REAL, latitude REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
