/*
 * Sends an HTTP POST with no body to the given URL, using ten-second connect and read timeouts. It
 * reads the reply as text through Utils.getResponse, turns it into a DataModel with
 * JSONParser.parseDataModel and keeps the raw text with setData. On an I/O error or a malformed
 * URI the error is logged and the blank DataModel created at the start is returned.
 */
package com.welvarix.icecream.utils;

import android.util.Log;

import com.welvarix.icecream.model.DataModel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Communication {
	
	public static String TAG = "Communication";
	
	public DataModel downloadDataModel(String urlTxt) {
		
		String msg = null;
		
		HttpClient client = new DefaultHttpClient();
		
		DataModel dataModel = new DataModel();
		
		HttpParams mParams = null;
		try {
			
			mParams = new BasicHttpParams();
			
			HttpConnectionParams.setConnectionTimeout(mParams, 10 * 1000);
			HttpConnectionParams.setSoTimeout(mParams, 10 * 1000);
			
			HttpPost post = new HttpPost(new URI(urlTxt));
			post.setParams(mParams);
			HttpResponse response;
				
			response = client.execute(post);
			
			if (response!=null) {
				
				msg = Utils.getResponse(response.getEntity());
				
				JSONParser mJSONParser = new JSONParser();
				
				// The parser's result replaces the placeholder model; its status is set only when
				// the reply's "status" is "ok".
				dataModel = mJSONParser.parseDataModel(msg);

				dataModel.setData(msg);
				
			} else Log.i(TAG,"got a null response");
			
		} catch (IOException e) {
			Log.e(TAG,"!!! IOException " + e.getStackTrace());
		} catch (URISyntaxException e) {
			Log.e(TAG,"!!! URISyntaxException " + e.getMessage());
		} finally {
			// Connections are shut down on success and on any failure alike.
			client.getConnectionManager().shutdown();
		}
		
		return dataModel;
	}
}
