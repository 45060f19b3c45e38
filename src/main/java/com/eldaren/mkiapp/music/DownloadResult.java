/*
 * An immutable value that Downloader builds from the final broadcast of a download and passes to
 * onDownloadResult.
 */
package com.eldaren.mkiapp.music;

/**
 * The end of a download: which URL, the cached file it went to, and whether it worked.
 */
final class DownloadResult {
	final String url;
	/** The cached file, or null when the download failed. */
	final String path;
	/**
	 * True only for the ALREADY_IN_CACHE and DOWNLOADED broadcasts.
	 */
	final boolean success;

	DownloadResult(final String url, final String path, final boolean success) {
		this.url = url;
		this.path = path;
		this.success = success;
	}
}
