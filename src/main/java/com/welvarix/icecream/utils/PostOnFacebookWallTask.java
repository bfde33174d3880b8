/*
 * Background task that posts a message to the signed-in account's feed through the Facebook
 * Android SDK, tagging a friend and attaching a fixed place id. doInBackground takes the friend,
 * the message and a privacy flag, stores the friend in a field and calls postOnWall. postOnWall's
 * response text is passed to the subclass's onPostExecute. The access token and its expiry come
 * from the default shared preferences.
 */
package com.welvarix.icecream.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.welvarix.icecream.IceCreamApp;
import com.welvarix.icecream.Variables;
import com.welvarix.icecream.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostOnFacebookWallTask extends AsyncTask {
	
	private static final String TAG = PostOnFacebookWallTask.class.getSimpleName();
	
	private static final String STOCKHOLM_FACEBOOK_PLACE_ID = "106505586052951";
	
	User friend = null;

	@Override
	public abstract void onPostExecute(Object result);

	@Override
	public abstract void onPreExecute();

	@Override
	protected Object doInBackground(Object... params) {
		
    	// Arguments must arrive in this order: User, String, Boolean. friend must be set before
    	// postOnWall runs because that method reads the field.
    	friend = (User)params[0];
    	String message = (String)params[1];
    	Boolean isPrivate = (Boolean)params[2];

    	String response = postOnWall(message, isPrivate);
    	
		return response;
	}
	
	public String postOnWall(String message, Boolean isPrivate) {
		
		String response = "";
		
		try {
			
	    	Facebook facebook = new Facebook(Variables.FACEBOOK_ID);
	    	
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IceCreamApp.getAppContext());
	        String access_token = prefs.getString("access_token", null);
	        long expires = prefs.getLong("access_expires", 0);
	        
	        if(access_token != null) {
	            facebook.setAccessToken(access_token);
	        }
	        if(expires != 0) {
	            facebook.setAccessExpires(expires);
	        }
	    	
			// Without a valid session nothing is sent and the empty string is returned.
			if (facebook.isSessionValid()) {

				Bundle params = new Bundle();
				
				params.putString("message", message);
				
				// A private post carries a CUSTOM privacy object that lists the friend's id under
				// "allow". If building that object fails, the post is sent without it.
				if (isPrivate) {
					try {
						JSONObject privacyJsonObject = new JSONObject();
						privacyJsonObject.put("value", "CUSTOM");
						privacyJsonObject.put("friends", "SOME_FRIENDS");
						privacyJsonObject.put("allow", friend.getId());
						params.putString("privacy", privacyJsonObject.toString());
					} catch (JSONException e) {
						Log.e(TAG, "Problems creating the post on wall privacy json object.");
					}
				}
				
				params.putString("tags", friend.getId());
				params.putString("place", STOCKHOLM_FACEBOOK_PLACE_ID);
				
				response = facebook.request("me/feed", params, "POST");
			}
			
		} catch (Exception e) {
			
			// Any failure, including a null isPrivate being unboxed, is logged and the empty
			// string is returned.
			Log.e(TAG, "Facebook exception: " + e.getMessage());
    		e.printStackTrace();
    		
		}		
		return response;
	}
}
