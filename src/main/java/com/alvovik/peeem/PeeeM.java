/*
 * Process-wide state for the app: onCreate stores the application context in a static field, loads
 * the device id and starts the image loader. The static methods then serve every caller without an
 * instance. Activities register and unregister themselves by class in a shared map, whose size
 * tells how many are present.
 */
package com.alvovik.peeem;

import java.util.HashMap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.tools.OpenUDID_manager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the app context and the registry of resumed activities.
 */
public class PeeeM extends Application {

	private static Context context;
	/**
	 * Keyed by class, so there is one entry per activity class: adding a second instance of the
	 * same class replaces the first. Every access locks the map.
	 */
	private static final HashMap<Class<?>, Activity> activities = new HashMap<Class<?>, Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first: getAppContext() returns null until this line has run.
		context = getApplicationContext();
		// Communication2 waits for the device id before its first SES.
		OpenUDID_manager.sync(this);
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static Context getAppContext() {
		return context;
	}

	public static void addActivity(Class<?> c, Activity a) {
		synchronized (activities) {
			activities.put(c, a);
		}
	}

	public static void removeActivity(Class<?> c) {
		synchronized (activities) {
			activities.remove(c);
		}
	}

	public static int nbOfActivities() {
		synchronized (activities) {
			return activities.size();
		}
	}

	public static String getAppVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionName when the manifest sets one, else versionCode as text; an empty string if
			// the package lookup fails.
			return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static void startService() {
		context.startService(new Intent(context, PeeeMService.class));
	}
}
