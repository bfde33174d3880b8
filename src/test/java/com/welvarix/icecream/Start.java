package com.welvarix.icecream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RemoteServices;

/**
 * The app's start (see README): launches the manifest's launcher activity under Robolectric, with
 * the remote services stand-in, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The services start before the activity because start() points Variables' URLs at them.
		RemoteServices services = RemoteServices.start();
		try {
			Context app = RuntimeEnvironment.getApplication();
			// This is null when the manifest declares no launcher activity.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println(launcher.getSimpleName() + " shows: "
					+ AppTestCase.texts(activity.getWindow().getDecorView()));
		} finally {
			// Stopping in finally frees the port even when the launch fails.
			services.stop();
		}
	}
}
