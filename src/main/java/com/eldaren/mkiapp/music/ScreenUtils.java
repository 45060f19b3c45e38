/*
 * Static helpers that read the screen from a context's resources: whether its smallest width
 * reaches the tablet threshold, and the length of its shorter side in pixels.
 */
package com.eldaren.mkiapp.music;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {
	/**
	 * Private, so this holder of static helpers is never instantiated.
	 */
	private ScreenUtils() {
	}

	/** A tablet's shorter side is at least 600 dp. */
	static boolean isTablet(final Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The screen's width in pixels when held upright, its shorter side, so that a column keeps its
	 * width when the screen is turned.
	 */
	static int getScreenWidth(final Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For a 1080 by 1920 screen, held either way up, the result is 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
