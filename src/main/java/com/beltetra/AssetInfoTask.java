/*
 * doInBackground reads the tags of the first descriptor only, and onPostExecute passes the title,
 * artist, album and year to the listener.
 */
package com.beltetra;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file (opened with {@code getAssets().openFd(path)}) and passes them to
 * its listener. The descriptor is closed when read.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

	private static final String TAG = "AssetInfoTask";

	private final Listener listener;

	public AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		// try-with-resources closes the stream whether reading ends normally or fails.
		try (InputStream in = files[0].createInputStream()) {
			return readTags(in);
		} catch (IOException e) {
			Log.w(TAG, "Cannot read the tags of an asset", e);
			// A read error yields four null tags instead of the tags read from the file.
			return new String[4];
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		String[] tags = (String[]) result;
		listener.onMetadataLoaded(tags[TITLE], tags[ARTIST], tags[ALBUM], tags[YEAR]);
	}
}
