/*
 * Wraps one private SQLite database file and offers table creation, insert, query, count and
 * update helpers over the single connection kept in the db field. open, or initDatabase which
 * calls it, must run before any other helper, because they all use that field and it starts out
 * null. add, getRecord and update log SQLite errors and report them as -1, null or false instead
 * of throwing.
 */
package com.welvarix.icecream.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DBAdapter{

	private Context context;
	private SQLiteDatabase db;

	private String DATABASE  = "gbglass.db";
	private String TAG = "DBAdapter";
    public static final int version = 4;

	public DBAdapter(Context context) {
		this.context = context;
	}
	
	public boolean deleteDatabase(){
		return context.deleteDatabase(DATABASE);
	}
	
	public SQLiteDatabase getDB(){
		return this.db;
	}
	
	public SQLiteDatabase open(){
	  Log.d(TAG,"opening db");
      // Creates the file in the app's private storage on first use, then reopens it on later
      // calls, storing the connection in db for every other helper.
      db  = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
      return db;
	}
	
	public void close() {
		// Requires a prior open, since db is only assigned there.
		if(db.isOpen()){
			db.close();
		}
	}
	
	/**
	 * Each create method uses IF NOT EXISTS, so it can run on every start without touching an
	 * existing table or its rows.
	 */
	public void createItemTable(){
		Log.d(TAG,"creating table");
		db.execSQL("CREATE TABLE IF NOT EXISTS users (id text , name text,  location_name text,  location_id text,  birthday text,  image_url text,  friend_id text);");
	}
	
	public void createDataModelTable(){
		Log.d(TAG,"creating table");
		db.execSQL("CREATE TABLE IF NOT EXISTS items (id text , parent_id text,  data_type text,  view_type text,  data_url text,  data text);");
	}
	
	public void createHistoryTable(){
		Log.d(TAG,"creating table");
		// history's INTEGER PRIMARY KEY lets SQLite assign the id when an insert leaves it out;
		// users and items declare no key, so rows with the same id are both kept.
		db.execSQL("CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY , friend_name text,  coupon_name text,  coupon_image text);");
	}
	
	public void checkVersion(){
	}
	
	/**
	 * Opens the database and makes sure all three tables exist; the returned value is false in
	 * every case.
	 */
	public boolean initDatabase() {	
		open();
		createItemTable();
		createDataModelTable();
		createHistoryTable();
		Log.d(TAG,"in initDatabase");
		return false;
	}
	
	public int add(String table, ContentValues values) {
	    int insertId;
	    try {
	    	Log.d(TAG,"Adding Row");
	        // insert returns the new row id, or -1 when the row could not be added, and the long
	        // id is narrowed to int.
	        insertId = (int) db.insert(table, null, values);
	    }catch (SQLiteException ex) {
			Log.e(TAG, "SQLite Exception while adding a row");
			return -1;
		}
	    return insertId;
	}	
	
	public Cursor getRecord(String table, String selection, String orderBy , String limit , String[] colums) {
		try{
            // The selection gets no bound arguments, so its values must already be written into
            // the string; no grouping or having clause is applied, and the caller must close the
            // returned cursor.
            Cursor cursor = db.query(table, colums, selection, null, null, null, orderBy ,  limit);


	        if(cursor != null)
	        	return cursor;
	        else
	        	return null;
		}catch(IndexOutOfBoundsException iob){
			Log.e(TAG, "Id Already deleted");
		}catch (SQLiteException ex) {
	        Log.e (TAG, "Coundn't run the query: " + ex.getLocalizedMessage());
	    } 
		catch (Exception ex) {
	        Log.e (TAG, "General Exception: " + ex.getMessage());
	    }
		return null;		
	}
	
	public int getCount(String table){
		int count = 0;
		// COUNT(title) counts only rows whose title column is not null, so the table passed in
		// needs a title column.
		Cursor cur = db.rawQuery("SELECT COUNT(title) as count_x FROM " 
		                                  + table, null);

		cur.moveToFirst();
		
		count = cur.getInt( cur.getColumnIndex("count_x") );
		
		
		Log.v("Database: ", "in initDatabase"
                + "   " +cur.moveToFirst() +  " count: " + cur.getInt( cur.getColumnIndex("count_x") )
                + " : ::" + count  + ": " + count );
		cur.close();
		return count;
	}
	
	public boolean update(String table, ContentValues values, String selection , String[] whereArgs) {
        try {
        	// The number of changed rows is discarded, so true only means no SQLiteException was
        	// thrown, even when no row matched.
        	db.update(table, values, selection, whereArgs);    	    
        } catch(SQLiteException ex) {
        	Log.e(TAG, "SQLite Exception while updating a row");
        	return false;
        }
        return true;
    }
}
