/*
 * Sets up the application's shared services once: the database adapter first, then the global
 * ImageLoader singleton. Activities call init when the application reports it is not yet
 * initialised, and the init flag is raised right after the database step.
 */
package com.welvarix.icecream;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.database.DBAdapter;

import java.io.File;

public class InitApplication {

	public void init(IceCreamApp iceCreamApp, Context base) {
		initDB(iceCreamApp, base);
		iceCreamApp.setInit(true);
		// Images are cached on disk under IceCreamApp/Cache.
		File cacheDir = StorageUtils.getOwnCacheDirectory(base, "IceCreamApp/Cache");

		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(base)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(base, 5 * 1000, 20 * 1000)).defaultDisplayImageOptions(DisplayImageOptions.createSimple()).enableLogging()
				.discCache(new UnlimitedDiscCache(cacheDir)).build();
		// The configuration uses 3 download threads, a 2 MB memory cache (2,097,152 bytes),
		// 5-second connect and 20-second read timeouts, and an unlimited disk cache with hashed
		// file names.
		ImageLoader.getInstance().init(config);
	}

	public void initDB(IceCreamApp iceCreamApp, Context base) {
		// Only the first call creates an adapter; later calls keep the existing one.
		if(iceCreamApp.getDbAdapter() == null) {
			iceCreamApp.setDbAdapter(new DBAdapter(base));
			CustomPreferenceManager preferences = new CustomPreferenceManager(base);
			// Recreate the database when the stored version is older than DBAdapter.version
			if (DBAdapter.version > preferences.getDatabaseVersion()) {
				iceCreamApp.getDbAdapter().deleteDatabase();
				preferences.setDatabaseVersion(DBAdapter.version);
			}

			// Init database
			iceCreamApp.getDbAdapter().initDatabase();	
		}
	}
}
