package com.torbeto.cakmad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * What the current network allows. The no-argument queries use the application context that
 * init(Context) stores; the screens call init from AndromoActivity.onCreate, and the services that
 * ask call it too.
 */
public final class NetworkUtils {
	/**
	 * Default preference: true lets downloads use mobile data.
	 */
	static final String PREF_CELLULAR_ALLOWED = "CellularDownloadsAllowed";

	private static Context appContext;

	private NetworkUtils() {
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Downloads may use mobile data: the user allowed it, or mobile data is the connection now.
	 */
	public static boolean isCellularAllowed() {
		if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(PREF_CELLULAR_ALLOWED, false)) {
			return true;
		}

		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Some network is connected.
	 */
	public static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager =
			(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
