/*
 * A static check, through the platform ConnectivityManager, of whether the active network is
 * connected, using a context that must be set first.
 */
package com.eldaren.mkiapp.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
	/**
	 * The app's context, handed over by AudioCacheService.onCreate; AudioCacheMap takes its cache
	 * directory from it too.
	 */
	static Context context;

	private NetworkUtils() {
	}

	/** Whether a network is connected. */
	@SuppressWarnings("deprecation")
	static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as unavailable.
		return (info != null) && info.isConnected();
	}
}
