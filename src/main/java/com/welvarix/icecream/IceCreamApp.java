/*
 * Keeps app-wide state in the one Application instance: a static application Context set in
 * onCreate, plus an init flag, the database adapter, the current user and a paid flag. Other code
 * reads and writes the rest through plain getters and setters.
 */
package com.welvarix.icecream;

import android.app.Application;
import android.content.Context;

import com.welvarix.icecream.database.DBAdapter;
import com.welvarix.icecream.model.User;

/**
 * The application: holds the state the screens share, set up once by InitApplication.
 */
public class IceCreamApp extends Application {

	/**
	 * Static so that code without a Context can reach it; it stays null until onCreate has run.
	 */
	private static Context appContext;

	private boolean init;
	private DBAdapter dbAdapter;
	private User currentUser;
	/**
	 * PaymentTest shows this flag set after a web payment and cleared again once the coupon screen
	 * resumes.
	 */
	private boolean paid;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public DBAdapter getDbAdapter() {
		return dbAdapter;
	}

	public void setDbAdapter(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(User currentUser) {
		this.currentUser = currentUser;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}
}
