/*
 * Keeps one cache's items in a LinkedHashMap ordered by download, so that setItemFlag can evict
 * the oldest downloaded files once more than cacheSize are flagged. read and write share one
 * binary layout: a count, then for each item its URI, file path, state name, size and flag. read
 * rebuilds the map through item, so the order, and with it the eviction order, survives a round
 * trip. State changes go to stateListener and evictions to deleteListener, both called while the
 * map's lock is held.
 */
package com.eldaren.mkiapp.music;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One audio cache: its tracks by URI. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater keep
 * it in an app file, off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String filePath, boolean deleted);
	}

	/** The map that stands for none. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The most downloaded files the map keeps; past it the oldest download is deleted. */
	private final int cacheSize;
	/** From the oldest download to the newest: an item moves to the end when it is downloaded. */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Told only when setItemState really changes an item's state, which includes the READY given
	 * to an evicted item; it runs inside the map's lock.
	 */
	StatusListener stateListener;
	/**
	 * Told of each eviction, with whether File.delete succeeded; read leaves it null.
	 */
	DeleteListener deleteListener;

	AudioCacheMap(final int cacheSize, final DeleteListener deleteListener) {
		this.cacheSize = cacheSize;
		this.deleteListener = deleteListener;
	}

	/** Reads the map that write left in the app file fileName. */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// A loaded map gets the service's default size and no listeners; the caller attaches
			// any it needs.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			// The count comes first, so a file that records zero items yields an empty map, and a
			// file cut short throws EOFException, an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.filePath = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.size = in.readInt();
				item.flag = in.readBoolean();
			}
			return map;
		} finally {
			in.close();
		}
	}

	/**
	 * Replaces the whole file (MODE_PRIVATE, not append) with the layout read expects, holding the
	 * map's lock so that no item changes part way through.
	 */
	synchronized void write(final Context context, final String fileName) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath);
				out.writeUTF(item.state.name());
				out.writeInt(item.size);
				out.writeBoolean(item.flag);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Gets the item or creates it, so every setter adds an unknown URI at the newest end without
	 * marking it downloaded.
	 */
	private CacheItem item(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized void setItemSize(final String uri, final int size) {
		item(uri).size = size;
	}

	public synchronized void setItemSizeAndState(final String uri, final int size, final CacheItem.CacheState state) {
		item(uri).size = size;
		setItemState(uri, state);
	}

	/**
	 * Notifies only on a real change, so setting DOWNLOADED twice fires the listener once.
	 */
	public synchronized void setItemState(final String uri, final CacheItem.CacheState state) {
		CacheItem item = item(uri);
		if (item.state != state) {
			item.state = state;
			if (stateListener != null) {
				stateListener.onStatusChanged(uri, state);
			}
		}
	}

	/** Marks the item's file downloaded or not; a download past cacheSize deletes the oldest one. */
	public synchronized void setItemFlag(final String uri, final boolean flag) {
		// Removing and putting the item back moves it to the newest end even when it already
		// exists, because a plain put of an existing key keeps its old place in a LinkedHashMap.
		CacheItem item = items.remove(uri);
		if (item == null) {
			item = new CacheItem();
		}
		items.put(uri, item);
		item.flag = flag;
		if (flag) {
			// Counts every flagged item, then walks from the oldest, unflagging, deleting and
			// resetting items to READY until the count is within cacheSize. Unflagged entries are
			// passed over. Example with cacheSize 2: A and B are flagged, and flagging C gives the
			// order A, B, C and a count of 3, so A is evicted and the loop stops at 2.
			int cached = 0;
			for (CacheItem each : items.values()) {
				if (each.flag) cached++;
			}
			Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator();
			while (cached > cacheSize) {
				Map.Entry<String, CacheItem> entry = entries.next();
				CacheItem oldest = entry.getValue();
				if (oldest.flag) {
					cached--;
					oldest.flag = false;
					boolean deleted = new File(oldest.filePath).delete();
					// setItemState finds the existing entry, so the map's structure does not
					// change and the iterator stays valid.
					setItemState(entry.getKey(), CacheItem.CacheState.READY);
					if (deleteListener != null) {
						deleteListener.onDeleted(entry.getKey(), oldest.filePath, deleted);
					}
				}
			}
		}
	}

	public synchronized void setFilePath(final String uri, final String filePath) {
		item(uri).filePath = filePath;
	}

	/**
	 * An unknown URI yields CacheItem.empty() rather than null, so the getters below neither fail
	 * on a missing item nor add one to the map.
	 */
	public synchronized CacheItem getItem(final String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(final String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem.CacheState getItemState(final String uri) {
		return getItem(uri).state;
	}

	public synchronized boolean isCached(final String uri) {
		return getItem(uri).flag;
	}

	public synchronized String getFilePath(final String uri) {
		return getItem(uri).filePath;
	}

	/** The last segment of the URI's path. */
	public String getItemName(final String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		return (name != null) ? name : "";
	}

	/** Where the downloads go, in the app's cache directory. */
	public String getCacheDirectory() {
		// Reads the static context held by NetworkUtils, which must be set before this runs.
		return new File(NetworkUtils.context.getCacheDir(), "audio").getPath();
	}

	/** The file for the URI's download: its name, after the URI's hash, which tells apart equal names. */
	public String createFilePath(final String uri) {
		// toHexString treats the hash as unsigned, so a negative hash still gives at most eight
		// hex digits and no minus sign; for a URI with no path segment the name ends in the dash.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "-" + getItemName(uri)).getPath();
	}

	/** Takes in every item of other, in place of its own of the same URI. */
	public void mergeFrom(final AudioCacheMap other) {
		// Copies other's entries under other's lock, then adds them under this map's lock, never
		// holding both, so two maps merging into each other cannot deadlock. The CacheItem objects
		// are shared, not copied. A URI that both maps hold keeps its old place in this map's
		// order, and new URIs go to the newest end.
		Map<String, CacheItem> merged;
		synchronized (other) {
			merged = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(merged);
		}
	}
}
