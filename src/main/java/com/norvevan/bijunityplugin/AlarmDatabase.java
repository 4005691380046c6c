/*
 * Stores alarms in a SQLite table keyed by an integer row id, each with a time kept as text. The
 * constructor opens a writable database through the inner SQLiteOpenHelper subclass, which creates
 * the table on first use and drops and recreates it on a version upgrade. Every public method is
 * synchronized on the instance and first checks that the database is open. If it is not, the
 * method logs and returns 0, false, an empty array or nothing.
 */
package com.norvevan.bijunityplugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class AlarmDatabase {
	static final String ALARM_ID_COL = "_id";
	static final String ALARM_TIME_COL = "time";
	
	private static final String TAG = "AlarmDatabase";
	
	private static final String[] ALARM_COLUMNS = new String [] {
			ALARM_ID_COL,ALARM_TIME_COL
	};
	
	private static final String DATABASE_NAME = "alarm.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String ALARM_TABLE_NAME = "alarm";
	
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Stays null if the helper could not open the database, because its getWritableDatabase
	 * returns null instead of throwing; every method checks this.
	 */
	private SQLiteDatabase mDb = null;
	
	public AlarmDatabase(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	
	synchronized public void close()
	{
		mDatabaseHelper.close();
	}
	
	synchronized public int deleteAlarm(int rowId)
	{
		int count = 0;
		if (mDb!=null && mDb.isOpen())
		{
			// Returns the number of rows removed, 0 or 1, since the id is the primary key.
			count = mDb.delete(ALARM_TABLE_NAME, ALARM_ID_COL+"=?", new String[] { rowId+""});
		}
		else{
			Log.i(TAG, "Database not opened!!!");
		}
		return count;
	}

	synchronized public void deleteAllAlarm()
	{
		if (mDb!=null && mDb.isOpen())
		{
			mDb.delete(ALARM_TABLE_NAME,  null,null);
		}
		else{
			Log.i(TAG, "Database not opened!!!");
		}
		
	}
	
	synchronized public boolean insertAlarm(int rowId, long time)
	{
		return insertAlarm(rowId, time, true);
	}

	/**
	 * With delete true, any existing row for the id is removed in the same transaction, so the
	 * insert acts as a replace. With delete false, an existing id makes the insert fail on the
	 * primary key; that exception is caught and yields false.
	 */
	synchronized public boolean insertAlarm(int rowId, long time, boolean delete)
	{
		boolean success = false;
		if (mDb!=null && mDb.isOpen())
		{
			SQLiteStatement deleteStatement = null;
			SQLiteStatement insertStatement = null;
			mDb.beginTransaction();
			try
			{
				if (delete)
				{
					deleteStatement = mDb.compileStatement("delete from " + ALARM_TABLE_NAME + " where " + ALARM_ID_COL + "=?;");
					deleteStatement.bindLong(1,rowId);
					deleteStatement.execute();
				}
				insertStatement = mDb.compileStatement("insert into " + ALARM_TABLE_NAME + " values (?,?);");
				insertStatement.bindLong(1, rowId);
				// The time column is TEXT, so the long is stored as its decimal string, for
				// example 1500 becomes "1500".
				insertStatement.bindString(2, time+"");
				
				insertStatement.executeInsert();
				// Reached only when every statement succeeded; endTransaction in the finally block
				// then commits, and otherwise it rolls back.
				mDb.setTransactionSuccessful();
				success = true;
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (deleteStatement!=null)
				{
					deleteStatement.close();
				}
				if (insertStatement!=null)
				{
					insertStatement.close();
				}
				
				mDb.endTransaction();
			}
		}
		else{
			Log.i(TAG, "Database not opened!!!");
		}
		return success;
	}
	
	/**
	 * True only when a row with this exact id exists; the id comparison on the fetched column
	 * confirms the match.
	 */
	synchronized public boolean isAlarmed(int rowId)
	{
		boolean alarmed = false;
		if (mDb!=null && mDb.isOpen())
		{
			Cursor cursor = null;
			try
			{
				cursor = mDb.query(ALARM_TABLE_NAME, ALARM_COLUMNS, ALARM_ID_COL + "=?", new String[] { rowId+"" }, null, null, null, null);
				if (cursor!=null && cursor.moveToNext())
				{
					alarmed = (cursor.getInt(0)==rowId);
				}
			}
			finally
			{
				if (cursor!=null)
				{
					cursor.close();
				}
			}
		}
		else{
			Log.i(TAG, "Database not opened!!!");
		}
		
		return alarmed;
	}
	
	/**
	 * Collects the ids in cursor order into a list first, because the count is not known ahead,
	 * then copies them into an array; no rows gives an empty array.
	 */
	synchronized public int[] queryAllAlarm()
	{
		int[] rowIds = new int[0];
		if (mDb!=null && mDb.isOpen())
		{
			Cursor cursor = null;
			try
			{
				cursor = mDb.query(ALARM_TABLE_NAME, ALARM_COLUMNS, null, null, null, null,null, null);
				if (cursor==null)
				{
					rowIds = new int[0];
				}
				else{
					List<Integer> ids = new LinkedList<Integer>();
					while (cursor.moveToNext())
					{
						ids.add(cursor.getInt(0));
					}
					rowIds = new int[ids.size()];
					for (int i = 0; i < rowIds.length; ++i)
					{
						rowIds[i] = ids.get(i);
					}
				}
				
			}
			finally
			{
				if (cursor!=null)
				{
					cursor.close();
				}
			}
		}
		else{
			Log.i(TAG, "Database not opened!!!");
		}
		return rowIds;
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}
		
		private void createAllTables(SQLiteDatabase db)
		{
			String sql = "CREATE TABLE "
			+ ALARM_TABLE_NAME + "("
			+ ALARM_ID_COL + " INTEGER PRIMARY KEY, "
			+ ALARM_TIME_COL + " TEXT)";
			
			db.execSQL(sql);
		}
		
		/**
		 * Returns null rather than throwing when the database cannot be opened. It turns off
		 * SQLiteDatabase's own locking, leaving access to be serialized by the outer class's
		 * synchronized methods.
		 */
		@Override
		synchronized public SQLiteDatabase getWritableDatabase()
		{
			SQLiteDatabase db = null;
			try
			{
				db = super.getWritableDatabase();
				db.setLockingEnabled(false);
			}
			catch(Exception e)
			{
				Log.i(TAG, "Could not open the database : " + e.getMessage());
				e.printStackTrace();
			}
			
			return db;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createAllTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int from, int to)
		{
			// Any version change drops the table and recreates it, so stored alarms are discarded
			// on upgrade.
			if (from!=DATABASE_VERSION)
			{
				Log.w(TAG,"Database upgrade from old: " + from + " to: " + to);
				db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);
				createAllTables(db);
			}
		}
	}
}
