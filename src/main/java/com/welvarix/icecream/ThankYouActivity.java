/*
 * Shows the thank-you screen after a coupon is sent. onCreate reads the friend and coupon extras,
 * shows the coupon image and hides the public-post button for address-book friends. sendPublicPost
 * posts a status to the friend through PostOnFacebookWallTask, whose overridden callbacks toggle
 * the progress spinner. On success the callback returns home; on failure it relabels the button
 * for a retry. Every way back leads through onBackPressed to HomeTabs.
 */
package com.welvarix.icecream;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.brinevo.gbglass.R;
import com.facebook.android.Facebook;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvarix.icecream.model.Coupon;
import com.welvarix.icecream.model.CouponResult;
import com.welvarix.icecream.model.User;
import com.welvarix.icecream.utils.PostOnFacebookWallTask;

public class ThankYouActivity extends SherlockActivity  {

	private Coupon coupon;
	private CouponResult couponResult;
	
	public static String TAG = "Friend";
	User friend;
	CheckBox postOnWall;
	private ListView list;
	Facebook facebook ;
	IceCreamApp iceCreamApp;

	Context context;
	
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.thankyou_activity);
		setSupportProgressBarIndeterminateVisibility(false);
		
		iceCreamApp = (IceCreamApp) getApplicationContext();
		if (!iceCreamApp.isInit()){
			InitApplication initApp = new InitApplication();
			initApp.init(iceCreamApp, getApplicationContext());
		}
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		friend = extras.getParcelable("friend");
		
		coupon = extras.getParcelable("coupon");
		// Address-book friends get no public post, so the button is hidden; findViewById returns
		// null when the layout has no such view.
		if (friend.isAddressbook()){
			Button sendPublicPostButton = (Button) findViewById(R.id.btnSendPublicMessage);
			
			if (sendPublicPostButton != null){
				sendPublicPostButton.setVisibility(View.GONE);
			}
		}
		
		ImageView couponIcon= (ImageView) findViewById(R.id.couponIcon);
		
		// Loads the coupon image from its URL into couponIcon without blocking the UI thread.
		ImageLoader.getInstance().displayImage(coupon.getImageUrl(), couponIcon);

		context = this;
		setTitle(context.getResources().getString(R.string.thankyou));
    }

	public void onBackPressed() {
	    // CLEAR_TOP reuses a HomeTabs already in the back stack and finishes the activities above
	    // it; finish() also closes this one when no HomeTabs was there.
	    Intent goToA = new Intent(this, HomeTabs.class);
	    goToA.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(goToA);
	   
	    this.finish();
	    return;
	}

	/**
	 * Every menu item is reported as handled, but only the action bar's home item does anything:
	 * it goes home.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
              onBackPressed();
        }
        return true;
  }

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void goHome(View view) {
		onBackPressed();
	}
	
	public void sendPublicPost(View view) {
		
			String status = getString(R.string.public_facebook_post_text1) + " " + friend.getName() + " " + getString(R.string.public_facebook_post_text2) 
							+ " " + getString(R.string.application_link);
			  // Passed as the task's third parameter, after the friend and the status text.
			  Boolean isPrivate = false;
		        PostOnFacebookWallTask postOnFacebook = createPostPublicTask();
		        postOnFacebook.execute(friend, status, isPrivate);
	
	}
	
	
	 private PostOnFacebookWallTask createPostPublicTask() {
	        return new PostOnFacebookWallTask() {
	            @Override
	            public void onPostExecute(Object result) {
		    		ThankYouActivity.this.setSupportProgressBarIndeterminateVisibility(false);

	                String resultJsonString = (String) result;
	                // A post counts as successful only when the result is non-null, non-empty and
	                // has no "error" substring; on success it shows a toast and goes home through
	                // onBackPressed.
	                if(resultJsonString !=null && !resultJsonString.equals("") && !resultJsonString.contains("error")) {

	                    Toast.makeText(getApplicationContext(), getString(R.string.posted_on_wall), Toast.LENGTH_LONG).show();
	                    onBackPressed();

	                } else {
	                    Log.e(TAG, "Posting on the wall failed: " + resultJsonString);
	                    Toast.makeText(getApplicationContext(), getString(R.string.err_facebookpost), Toast.LENGTH_LONG).show();

	                    // On failure the button stays visible and gets a new label so the user can
	                    // try again.
	                    Button sendPublicPostButton = (Button) findViewById(R.id.btnSendPublicMessage);
	                    sendPublicPostButton.setText(getString(R.string.retry_facebook_public_post));

	                }

	            }
	            
	            @Override
	    		public void onPreExecute() {
	            	ThankYouActivity.this.setSupportProgressBarIndeterminateVisibility(true);
	    		}

	        };
	    }
	 
	 
}
