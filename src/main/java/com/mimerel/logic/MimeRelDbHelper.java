/*
 * Defines the database name and version, the three table schemas, and the column-name constants
 * that MimeRelDbAdapter uses. SQLiteOpenHelper calls onCreate the first time the database file is
 * opened, and onUpgrade when DATABASE_VERSION is raised above the stored version.
 */
package com.mimerel.logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MimeRelDbHelper extends SQLiteOpenHelper {
	/* Common for all */
	public static final String DATABASE_NAME = "LeeABDB";
	/**
	 * Raising this number makes onUpgrade drop and rebuild every table, losing all stored rows.
	 */
	public static final int DATABASE_VERSION = 1;

	/* For Master Table */
	public static final String DATABASE_TABLE_MASTER = "Master";
	/**
	 * All columns are TEXT and Master_ID is the primary key, so an insert with an existing ID is
	 * rejected.
	 */
	private static final String DATABASE_TABLE_MASTER_CREATE = "create table if not exists Master(Master_ID TEXT primary key, Email TEXT, Password TEXT );";
	public static final String KEY_MASTER_ID = "Master_ID";
	public static final String KEY_EMAIL = "Email";
	public static final String KEY_PASSWORD = "Password";
	
	/* For Display Table */
	public static final String DATABASE_TABLE_DISPLAY = "Display";
	private static final String DATABASE_TABLE_DISPLAY_CREATE = "create table if not exists Display(Attr_ID TEXT primary key, Attr_Name TEXT, Display_Flag TEXT, Display_Width TEXT, Display_Seq TEXT );";
	public static final String KEY_ATTR_ID = "Attr_ID";
	public static final String KEY_ATTR_NAME = "Attr_Name";
	public static final String KEY_DISPLAY_FLAG = "Display_Flag";
	public static final String KEY_DISPLAY_WIDTH = "Display_Width";
	public static final String KEY_DISPLAY_SEQ = "Display_Seq";
	
	/* For Query Table */
	public static final String DATABASE_TABLE_QUERY = "Query";
	/**
	 * Row_ID gives each row its own key, so Friend_ID may repeat. The group column is named
	 * GroupQ; a bare GROUP would be the SQL keyword and would need quoting.
	 */
	private static final String DATABASE_TABLE_QUERY_CREATE = "create table if not exists Query(Row_ID integer primary key autoincrement, Friend_ID TEXT, Friend_Name TEXT, GroupQ TEXT, Attr_Name TEXT, Attr_Value TEXT );";
	public static final String KEY_QUERY_ROW_ID = "Row_ID";
	public static final String KEY_QUERY_FRIEND_ID = "Friend_ID";
	public static final String KEY_QUERY_FRIEND_NAME = "Friend_Name";
	public static final String KEY_QUERY_GROUP = "GroupQ";
	/**
	 * This holds the same text as KEY_ATTR_NAME, but the two constants refer to columns in
	 * different tables.
	 */
	public static final String KEY_QUERY_ATTR_NAME = "Attr_Name";
	public static final String KEY_QUERY_ATTR_VALUE = "Attr_Value";
	
	public MimeRelDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		sqliteDatabase.execSQL(DATABASE_TABLE_MASTER_CREATE);
		sqliteDatabase.execSQL(DATABASE_TABLE_DISPLAY_CREATE);
		sqliteDatabase.execSQL(DATABASE_TABLE_QUERY_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion,
			int newVersion) {
		// Drops all three tables whatever oldVersion and newVersion are, then rebuilds them empty
		// through onCreate, so no data is carried over.
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_MASTER);
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DISPLAY);
		sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_QUERY);
		onCreate(sqliteDatabase);
	}
}
