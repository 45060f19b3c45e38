/*
 * Pairs each request kind (loading, expanding and saving) with its running, done and error values.
 * A load ends FRESH, STALE or NOT_FOUND, and loads and expands can also be cancelled.
 */
package com.eldaren.mkiapp.music;

/**
 * The state of a playlist manager's last request, as it stores it by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	ERROR_LOADING,
	CANCELLED_LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	SAVED,
	ERROR_SAVING
}
