/*
 * IntentService that applies one finished download to an index file and writes the file back,
 * running in the foreground like AudioCacheSaver. A map already registered under the filename is
 * changed in memory as well, so whatever holds it sees the change; otherwise the file is read,
 * changed and written back.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the index file AUDIO_CACHE_FILENAME, which is not
 * the current cache: the item KEY gets the file PATH, complete and DOWNLOADED. The map registered
 * under that name is updated when there is one, else the file's map (a new one when the file is
 * missing). Replies SAVED or ERROR with all the extras it was started with. Started as a
 * foreground service by AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String SET_DOWNLOADED = "com.beltetra.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String SAVED = "com.beltetra.AudioCacheUpdater.broadcast.SAVED";
    private static final String ERROR = "com.beltetra.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.beltetra.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.beltetra.extra.KEY");
        String action = SAVED;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index starts empty, so the first finished download creates the
                    // file; an index that cannot be read goes to ERROR instead.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name of PATH is kept (see setPath).
            map.setPath(key, intent.getStringExtra("com.beltetra.extra.PATH"));
            map.setComplete(key, true);
            // Set last, so a status listener, if there is one, is told only after the path and the
            // complete flag are in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            action = ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies every extra of the start intent, including KEY and PATH, so
        // receivers can match the reply to their request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
