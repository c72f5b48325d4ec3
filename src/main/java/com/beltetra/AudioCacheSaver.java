/*
 * IntentService that saves a registered cache map on its worker thread, runs in the foreground
 * while doing so, and reports the outcome by local broadcast. Intents are handled one at a time in
 * the order they arrive, and the service stops itself after the last one.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the index file
 * of that name, then replies SAVED or ERROR with the FILENAME. Started as a foreground service by
 * AudioCacheService, so it shows a notification on AudioCacheService's channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String SAVED = "com.beltetra.AudioCacheSaver.broadcast.SAVED";
    private static final String ERROR = "com.beltetra.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.beltetra.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start, before super queues the intent; the same notification id is reused,
        // so repeated saves update a single notification.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default and covers both an unregistered filename and a failed write.
        String action = ERROR;
        if (map != null) {
            try {
                map.writeTo(this, filename);
                action = SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
