/*
 * Wraps the SQLite database from MimeRelDbHelper with insert, delete and read-all calls for the
 * Master, Display and Query tables. Each call maps a MasterItem, DisplayItem or QueryItem field to
 * the column constant of the same name. open() must run before any other method, because it
 * creates the helper and sets sqliteDatabase, and close() ends the session. Every method shares
 * that one connection.
 */
package com.mimerel.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class MimeRelDbAdapter {
	private static final String tag = "MimeRelDbAdapter"; 
	private MimeRelDbHelper databaseHelper;
	private SQLiteDatabase sqliteDatabase;
	private Context context;

	public MimeRelDbAdapter(Context context) {
		this.context = context;		
	}

	/**
	 * If the writable handle cannot be opened, this falls back to a read-only one, and later
	 * insert and delete calls then do not succeed.
	 */
	public void open() {
		databaseHelper = new MimeRelDbHelper(context);
		try {
			sqliteDatabase = databaseHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			sqliteDatabase = databaseHelper.getReadableDatabase();
		}
	}

	/**
	 * Throws NullPointerException if open() was never called, because sqliteDatabase is only set
	 * there.
	 */
	public void close() {		
		sqliteDatabase.close();
	}
	
	public boolean AddRecordToMaster(MasterItem item) {
		ContentValues content = new ContentValues();	    
		content.put(MimeRelDbHelper.KEY_MASTER_ID, item.Master_ID);
		content.put(MimeRelDbHelper.KEY_EMAIL, item.Email);
		content.put(MimeRelDbHelper.KEY_PASSWORD, item.Password);		
		
		// SQLiteDatabase.insert returns -1 on error, including a duplicate Master_ID primary key,
		// so adding the same ID twice yields false the second time.
		long recordID = sqliteDatabase.insert(MimeRelDbHelper.DATABASE_TABLE_MASTER, null,content);
		
		return recordID > -1;
	}
	
	public boolean DelRecordFromMaster(MasterItem item){
		// Deletes by Master_ID only and returns true when at least one row went. The +"" turns a
		// null ID into the text "null", so a null item matches only a row whose ID is that text.
		return sqliteDatabase.delete(MimeRelDbHelper.DATABASE_TABLE_MASTER, MimeRelDbHelper.KEY_MASTER_ID+"=?", new String[] {item.Master_ID+""})>0;
	}
	
	public boolean DelAllRecordFromMaster(){
		// Removes every row. execSQL returns nothing, so the method reports true unless it throws.
		sqliteDatabase.execSQL("delete "+" from "+" "+MimeRelDbHelper.DATABASE_TABLE_MASTER);
		return true;
	}
	
	/**
	 * The caller owns the returned cursor and must close it. No ORDER BY is given, so the row
	 * order is not fixed.
	 */
	public Cursor getAllMasterRecord(){
		return sqliteDatabase.query(MimeRelDbHelper.DATABASE_TABLE_MASTER,
				new String[] {  MimeRelDbHelper.KEY_MASTER_ID, 
								MimeRelDbHelper.KEY_EMAIL, 
								MimeRelDbHelper.KEY_PASSWORD}, 
				null, null, null, null, null);
	}
	
	public boolean AddRecordToDisplay(DisplayItem item) {
		ContentValues content = new ContentValues();	    
		content.put(MimeRelDbHelper.KEY_ATTR_ID, item.Attr_ID);
		content.put(MimeRelDbHelper.KEY_ATTR_NAME, item.Attr_Name);
		content.put(MimeRelDbHelper.KEY_DISPLAY_FLAG, item.Display_Flag);
		content.put(MimeRelDbHelper.KEY_DISPLAY_WIDTH, item.Display_Width);
		content.put(MimeRelDbHelper.KEY_DISPLAY_SEQ, item.Display_Seq);
		
		// Attr_ID is the primary key, so a repeated Attr_ID makes the insert return -1 and this
		// method return false.
		long recordID = sqliteDatabase.insert(MimeRelDbHelper.DATABASE_TABLE_DISPLAY, null,content);
		
		return recordID > -1;
	}
	
	public boolean DelRecordFromDisplay(DisplayItem item){
		return sqliteDatabase.delete(MimeRelDbHelper.DATABASE_TABLE_DISPLAY, MimeRelDbHelper.KEY_ATTR_ID+"=?", new String[] {item.Attr_ID+""})>0;
	}
	
	public boolean DelAllRecordFromDisplay(){
		sqliteDatabase.execSQL("delete "+" from "+" "+MimeRelDbHelper.DATABASE_TABLE_DISPLAY);
		return true;
	}
	
	public Cursor getAllDisplayRecord(){
		return sqliteDatabase.query(MimeRelDbHelper.DATABASE_TABLE_DISPLAY,
				new String[] {  MimeRelDbHelper.KEY_ATTR_ID, 
								MimeRelDbHelper.KEY_ATTR_NAME, 
								MimeRelDbHelper.KEY_DISPLAY_FLAG,
								MimeRelDbHelper.KEY_DISPLAY_WIDTH, 
								MimeRelDbHelper.KEY_DISPLAY_SEQ}, 
				null, null, null, null, null);
	}
	
	public boolean AddRecordToQuery(QueryItem item) {
		ContentValues content = new ContentValues();	    
		content.put(MimeRelDbHelper.KEY_QUERY_FRIEND_ID, item.Friend_ID);
		content.put(MimeRelDbHelper.KEY_QUERY_FRIEND_NAME, item.Friend_Name);
		content.put(MimeRelDbHelper.KEY_QUERY_GROUP, item.Group);
		content.put(MimeRelDbHelper.KEY_QUERY_ATTR_NAME, item.Attr_Name);
		content.put(MimeRelDbHelper.KEY_QUERY_ATTR_VALUE, item.Attr_Value);
		
		// Row_ID autoincrements, so the Query table accepts any number of rows with the same
		// Friend_ID.
		long recordID = sqliteDatabase.insert(MimeRelDbHelper.DATABASE_TABLE_QUERY, null,content);
		
		return recordID > -1;
	}
	
	public boolean DelRecordFromQuery(QueryItem item){
		// Removes every Query row with this Friend_ID, not a single row, and returns true when at
		// least one went.
		return sqliteDatabase.delete(MimeRelDbHelper.DATABASE_TABLE_QUERY, MimeRelDbHelper.KEY_QUERY_FRIEND_ID+"=?", new String[] {item.Friend_ID+""})>0;
	}
	
	public Cursor getAllQueryRecord(){
		// Row_ID is not selected, so rows read from this cursor cannot be told apart by key.
		return sqliteDatabase.query(MimeRelDbHelper.DATABASE_TABLE_QUERY,
				new String[] {  MimeRelDbHelper.KEY_QUERY_FRIEND_ID, 
								MimeRelDbHelper.KEY_QUERY_FRIEND_NAME, 
								MimeRelDbHelper.KEY_QUERY_GROUP,
								MimeRelDbHelper.KEY_QUERY_ATTR_NAME, 
								MimeRelDbHelper.KEY_QUERY_ATTR_VALUE}, 
				null, null, null, null, null);
	}
	
	public boolean DelAllRecordFromQuery(){
		sqliteDatabase.execSQL("delete "+" from "+" "+MimeRelDbHelper.DATABASE_TABLE_QUERY);
		return true;
	}
}
