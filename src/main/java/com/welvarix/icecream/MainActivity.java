/*
 * Serves as the Facebook login screen: it restores a token saved in the default shared preferences
 * and either forwards to HomeTabs or asks Facebook to authorize again. On a button press,
 * fbConnect authorizes if needed and stores the new token. It then fetches the current user and,
 * only when that user has no stored friends, the friend list, saving both through the
 * application's database adapter. The request listeners run off the UI thread, so their screen
 * work is posted through mHandler. The progress dialog from fbConnect is shared by every path and
 * cancelled by goToHome and by the authorization failure callbacks.
 */
package com.welvarix.icecream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.User;
import com.welvarix.icecream.utils.JSONParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SherlockActivity {
	private SharedPreferences mPrefs;
	Facebook facebook;
	Context context;
	SherlockActivity activity;
	/**
	 * Created only by fbConnect, so it is still null when validateFacebook reaches goToHome; every
	 * cancel checks for null first.
	 */
	ProgressDialog dialog;
	IceCreamApp iceCreamApp;
	/**
	 * Created on the UI thread in onCreate; request listeners post to it to get back onto that
	 * thread.
	 */
	private Handler mHandler;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// ActionBarSherlock needs window features requested before the content view is set, so
		// this comes before super.onCreate and setContentView.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		// Keeps the requested indeterminate spinner hidden; FriendsRequestListener hides it again
		// when the friend request finishes.
		setSupportProgressBarIndeterminateVisibility(false);
		
		
		iceCreamApp = (IceCreamApp) this.getApplicationContext();
		
		if(!iceCreamApp.isInit()) {
			InitApplication initApplication = new InitApplication();
			initApplication.init(iceCreamApp, this.getApplicationContext());
		}
		
		mHandler = new Handler();
		

		// initialization variables
		facebook = new Facebook(Variables.FACEBOOK_ID);
		activity = this;
		context = this;

		// Runs last because it needs facebook set up and may call goToHome, which finishes this
		// activity at once.
		validateFacebook();
	}



	/**
	 * Function that checks validity of facebook credentials.
	 */
	public void validateFacebook() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		String access_token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", 0);

		// Missing values keep their defaults, null and 0, and are not pushed into the Facebook
		// object.
		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// Only a fully stored session is acted on; with either part missing the screen stays open
		// for the connect button. A stored session that is no longer valid is re-authorized and,
		// on success, saved and followed straight to HomeTabs without fetching the user again.
		if (access_token != null && expires != 0) {
			if (!facebook.isSessionValid()) {
				facebook.authorize(this, new String[] { "email",
						"user_birthday", "friends_birthday", "publish_stream", "user_friends" },
						new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext());
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("access_token",
										facebook.getAccessToken());
								editor.putLong("access_expires",
										facebook.getAccessExpires());
								// commit writes synchronously, so the token is on disk before
								// goToHome finishes this activity.
								editor.commit();
								goToHome();
							}

							@Override
							public void onFacebookError(FacebookError error) {

							}

							@Override
							public void onError(DialogError e) {

							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				goToHome();
			}
		}
			
		
	}

	
	/**
	 * Connect to facebook function when click on facebook connect button.
	 * @param v	
	 */
	public void fbConnect(View v) {
		// Loading
		dialog = new ProgressDialog(context);
		// setCancelable lets the user dismiss the dialog with back; it is otherwise closed by
		// goToHome or the failure callbacks below.
		dialog.setCancelable(true);
		dialog.setMessage(context.getResources().getString(R.string.loading));
		dialog.show();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String access_token = prefs.getString("access_token", null);
		long expires = prefs.getLong("access_expires", 0);
		
		
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}
		
		
		// A session restored from preferences skips both login and user loading.
		if(!facebook.isSessionValid()) {
			facebook.authorize(this, new String[] { "email",
					"user_birthday", "friends_birthday", "publish_stream"},
					new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor editor = prefs.edit();
							String access_token = facebook.getAccessToken();
							Long access_expires = facebook.getAccessExpires();
							editor.putString("access_token", access_token);
							editor.putLong("access_expires",
									access_expires);
							editor.commit();
							// Starts the asynchronous chain: user request, then an optional
							// friends request, then HomeTabs.
							getCurrentUser();
							
						}

						@Override
						public void onFacebookError(FacebookError error) {
							Toast toast = Toast.makeText(getBaseContext(), "Facebook Error.", Toast.LENGTH_LONG);
							toast.show();
							if(dialog != null) dialog.cancel();

						}

						@Override
						public void onError(DialogError e) {
							if(dialog != null) dialog.cancel();

						}

						@Override
						public void onCancel() {
							Toast toast = Toast.makeText(getBaseContext(), "Authentication Cancelled.", Toast.LENGTH_LONG);
							toast.show();
							if(dialog != null) dialog.cancel();

						}
					});
		} else {
			this.goToHome();
			
		}
	}

	public void goToHome() {
		// Finishing after starting HomeTabs keeps back from returning to this login screen.
		if(dialog != null) dialog.cancel();
		Intent i = new Intent(this, HomeTabs.class);
    	startActivity(i);
    	this.finish();
	}
	
	public void getCurrentUser() {
		AsyncFacebookRunner myAsyncRunner = new AsyncFacebookRunner(facebook);
		// AsyncFacebookRunner runs the request on its own thread, so the listener's onComplete is
		// off the UI thread.
		myAsyncRunner.request("me", new GetCurrentUserRequestListener());
	}
	
	public void getFriends() {
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		// Asks for id, name, birthday and a large picture per friend; the field list is sent as
		// written, spaces included.
		params.putString("fields", "id,name, birthday, picture.type(large)");

		mAsyncRunner.request("/me/friends", params, new FriendsRequestListener());
	}

	
	/**
	 * 
	 *
	 *	Facebook get current user request
	 */
    public class GetCurrentUserRequestListener implements AsyncFacebookRunner.RequestListener {
		public static final String TAG = "GetCurrentUserRequestListener";
		
		@Override
		public void onComplete(String response, Object state) {
			User currentUser = new User();
			JSONParser parser = new JSONParser();
			// The parser fills currentUser in place from the JSON reply.
			parser.getCurrentUser(response, currentUser);
			
			iceCreamApp.setCurrentUser(currentUser);
			
			CustomPreferenceManager pref = new CustomPreferenceManager(getBaseContext());
			pref.setCurrentUserId(currentUser.getId());
			
			currentUser.save(iceCreamApp.getDbAdapter());
			
			currentUser.loadFriends(iceCreamApp);
			// Friends already in the database let login finish without a second request; an empty
			// list triggers getFriends, whose listener decides whether to leave.
			if(currentUser.getFriends().size() >0) {
				 mHandler.post(new Runnable() {
			            public void run() {
			            	goToHome();
			            }
			        });
				
				
			} else {
				getFriends();
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
		}
	}
    
    
    
    
public class FriendsRequestListener implements AsyncFacebookRunner.RequestListener {
		
    	
public static final String TAG = "FriendsRequestListener";
		
		
		
		@Override
		public void onComplete(String response, Object state) {
			final List<User> friends = new ArrayList<User>();
			JSONParser parser = new JSONParser();
			parser.getFriends(response, friends);
			for(int i=0; i<friends.size(); i++) {
				// Each friend is linked to the current user, stored earlier by
				// GetCurrentUserRequestListener, before being saved.
				friends.get(i).setFriendId(iceCreamApp.getCurrentUser().getId());
				friends.get(i).save(iceCreamApp.getDbAdapter());
			}
			// UI work is posted to the main thread. With an empty friends list the dialog closes
			// but this screen stays open.
			mHandler.post(new Runnable() {
	            public void run() {
	            	setSupportProgressBarIndeterminateVisibility(false);
	            	if(dialog!=null) dialog.cancel();
	            	
	            	if(friends.size() > 0) {
	        			goToHome();
	        		}
	            }
	        });
		}

		@Override
		public void onIOException(IOException e, Object state) {
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
		}

	}
    

    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Hands the login activity's result to the SDK so the DialogListener given to authorize
		// gets called.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        // Lets the SDK extend the current token if it decides to; with a null listener the outcome
        // is not reported here.
        facebook.extendAccessTokenIfNeeded(this, null);
      }
   
}
