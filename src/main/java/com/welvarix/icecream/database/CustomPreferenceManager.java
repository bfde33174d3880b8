/*
 * Stores and reads three values (a database version, the current user id and a phone number) in
 * the application's default shared preferences under fixed keys. Each getter and setter fetches
 * the preferences afresh from the stored context. Each setter writes with commit, which saves
 * synchronously before returning.
 */
package com.welvarix.icecream.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CustomPreferenceManager {
	private Context baseContext;
	
	public CustomPreferenceManager(Context context){
		baseContext = context;
	}
	
	public int getDatabaseVersion(){
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
		// Returns 1 when no version has been stored yet.
		return appDB.getInt("databaseVersion", 1);
	}	
	
	public void setDatabaseVersion(int version) {
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
	    SharedPreferences.Editor dbEditor = appDB.edit();
	    dbEditor.putInt("databaseVersion", version);
	    dbEditor.commit();
	}
	
	public String getCurrentUserId(){
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
		// Gives an empty string when no user id has been saved.
		return appDB.getString("current_user_id", "");
	}
	
	public void setCurrentUserId(String id){
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
	    SharedPreferences.Editor dbEditor = appDB.edit();
	    
	    dbEditor.putString("current_user_id", id);
	    dbEditor.commit();
	}
	
	public String getPhone(){
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
		return appDB.getString("phone", "");
	}
	
	public void setPhone(String id){
		SharedPreferences appDB = PreferenceManager.getDefaultSharedPreferences(this.baseContext);
	    SharedPreferences.Editor dbEditor = appDB.edit();
	    
	    dbEditor.putString("phone", id);
	    dbEditor.commit();
	}
	
}
