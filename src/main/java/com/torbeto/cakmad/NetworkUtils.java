/*
 * Answers connectivity questions from the ConnectivityManager's active network info. Every query
 * reaches appContext through activeNetwork, so init must have run first. isCellularAllowed simply
 * returns isAvailable's answer.
 */
package com.torbeto.cakmad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the current network allows. The no-argument queries use the application context that
 * init(Context) stores; the screens call init from AndromoActivity.onCreate, and the services that
 * ask call it too.
 */
public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	public static void init(Context context) {
		// Keeping the application context instead of the one passed in avoids holding an activity
		// beyond its life.
		appContext = context.getApplicationContext();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		// Only the active network is checked; a connected Wi-Fi that is not the active network
		// reports false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Downloads may use the current network: the app has no setting that keeps them to Wi-Fi, so
	 * any connected network, mobile data included, allows them.
	 */
	public static boolean isCellularAllowed() {
		return isAvailable();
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
