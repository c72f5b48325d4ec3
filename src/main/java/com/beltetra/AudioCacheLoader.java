/*
 * IntentService that loads one cache index per intent on its worker thread and answers through a
 * local broadcast, so the sender learns the outcome without holding this service.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME, registers the map read under that name
 * (AudioCacheService.putCacheMap) and replies LOADED; a missing file replies FILE_NOT_FOUND, an
 * unreadable one ERROR. Each reply carries the FILENAME and the MERGE_AND_DELETE flag it was asked
 * with.
 */
public class AudioCacheLoader extends IntentService {

    private static final String LOADED = "com.beltetra.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND = "com.beltetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ERROR = "com.beltetra.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.beltetra.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.beltetra.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // The map is registered before the reply goes out, so a receiver of LOADED can fetch
            // it under the same filename.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(this, filename));
            action = LOADED;
        } catch (FileNotFoundException e) {
            action = FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // An intent without the flag gets false in its reply.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
