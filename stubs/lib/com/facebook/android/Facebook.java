/*
 * Stand-in for the old Facebook Android SDK's Facebook class, a sign-in service that is not
 * served. authorize grants a session at once; request answers "me", "me/friends" and wall posts
 * from the graph data file GRAPH_FILE (a profile "me" and its "friends"). Posts are kept in posts
 * and get a new id. Without a valid session every request answers an error.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	public static String GRAPH_FILE = System.getProperty("facebook.graph", "stubs/graph.json");
	public static final List<JSONObject> posts = new ArrayList<JSONObject>();

	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;

	private String accessToken;
	private long accessExpires;

	/**
	 * The appId is ignored here. The real SDK's constructor throws IllegalArgumentException when
	 * it is null.
	 */
	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		listener.onComplete(new Bundle());
	}

	/**
	 * This does nothing in the stub. In the real SDK, this callback finishes a single sign-on
	 * started by authorize.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
		return false;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		try {
			if (!isSessionValid()) {
				return error("No valid session");
			}
			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			JSONObject graph = new JSONObject(new String(Files.readAllBytes(Paths.get(GRAPH_FILE)), StandardCharsets.UTF_8));
			JSONObject me = graph.getJSONObject("me");
			if ("POST".equals(httpMethod) && path.endsWith("/feed")) {
				JSONObject post = new JSONObject();
				synchronized (posts) {
					post.put("id", me.getString("id") + "_" + (posts.size() + 1));
					post.put("to", path.substring(0, path.length() - "/feed".length()));
					for (String key : parameters.keySet()) {
						post.put(key, parameters.getString(key));
					}
					posts.add(post);
				}
				return new JSONObject().put("id", post.getString("id")).toString();
			} else if (path.equals("me")) {
				return me.toString();
			} else if (path.equals("me/friends")) {
				return new JSONObject().put("data", graph.getJSONArray("friends")).toString();
			}
			return error("Unknown path " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
