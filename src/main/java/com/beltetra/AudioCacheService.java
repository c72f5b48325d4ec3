/*
 * Keeps an in-memory map of cached audio entries, tracks downloads into it, and saves and loads it
 * under a file name by driving separate downloader, loader, saver and updater services and
 * listening for their local broadcasts. Callers use the bound AudioCacheManager methods or start
 * intents. FileDownloader's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts
 * update the active map, the set of pending keys, a download counter and the foreground
 * notification. Intents carry only a file name, so maps are passed through a static registry keyed
 * by that name, and the LOADED handlers read the loaded map from it. Status changes stamp
 * lastChangeTime, and the map is saved when the last active download ends, on destroy, or on
 * request; loadingFile and savingFile stop a second load or save of the same name while one is in
 * flight.
 */
package com.beltetra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map is the cacheMap field; the AudioCacheManager methods and the query helpers
 * delegate to it and do nothing, or return a default, once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Static, so maps outlive any one service instance. It is created on the first put and never
     * reset here. ConcurrentHashMap rejects null keys and values, which is why putCacheMap ignores
     * null or empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty string means no file is current yet, which switchCache treats as a special case.
     * The value is also sent as AUDIO_CACHE_FILENAME with each download and cancel, so replies can
     * be matched back to this cache.
     */
    private String currentFile = "";
    /**
     * Name of the load started by loadCache. Loader replies for other names are ignored, apart
     * from merge-and-delete results. It is cleared to "" on LOADED for the current file and on a
     * matching CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;
    /**
     * Name of the save started by startSaving. Saver replies are accepted only for this name, and
     * every accepted outcome clears it to "".
     */
    private String savingFile;
    /**
     * Name to load once the running save ends; the saver receiver starts it on SAVED, CANCELLED or
     * ERROR. loadCache clears it when it starts that same name.
     */
    private String pendingFile = "";
    /**
     * Raised once for each request sent by download, and lowered by each final event for a pending
     * or current-file key. When it reaches zero the current map is saved and the foreground
     * notification is removed. Example: two downloads give 2; the first DOWNLOADED gives 1 and the
     * notification stays; the second gives 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * putCacheMap("a", map) registers the map and putCacheMap("a", null) removes "a"; a null or
     * empty name does nothing.
     */
    public static void putCacheMap(String name, AudioCacheMap cache) {
        if(name != null && name.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null) {
                    caches.put(name, cache);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when the name is
     * absent.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if(name != null && name.length() > 0 && caches != null) {
            return  caches.get(name);
        }

        return null;
    }

    /**
     * Milliseconds, stamped only when the saver reports SAVED for savingFile.
     */
    private long lastSaveTime;
    /**
     * Milliseconds, stamped by statusListener and after a load is adopted or merged.
     */
    private long lastChangeTime;

    /**
     * Saves only when isChanged is true, and goes through startSaving, so nothing happens if
     * currentFile is empty or a save of the same name is already running.
     */
    private void saveCurrentCache() {
        if(isChanged()) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Writes a persistent flag "notfound_" + name into the private preferences file
     * "AudioCacheService", which requestLoad reads to skip that name. apply updates the in-memory
     * preferences at once and writes to disk in the background. Nothing in this class clears the
     * flag.
     */
    private static void markNotFound(Context ctx, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The check against savingFile stops a second save of the same name while one is running; a
     * save of a different name replaces savingFile.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.beltetra.extra.FILENAME", filename);
            // Set before the saver starts so that its reply can be matched in
            // AudioCacheSaverReceiver.
            savingFile = filename;

            // On Android O and later the started service must call startForeground soon after it
            // starts; below O, ContextCompat falls back to startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Optional extra observer, called after each STATUS_CHANGE broadcast; when null it is skipped.
     */
    private AudioCacheManager.StatusListener listener;

    /**
     * With no registered map for the name, a fresh empty map becomes active and a load of the file
     * starts. With a registered map, that map gets this service's listeners and becomes active;
     * with merge set, its merge method is first called with the previous active map.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap newmap = getCacheMap(filename);
        if(newmap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            // When the loader later reports LOADED for this name, which is now currentFile,
            // setCurrentCache runs again with merge and adopts whatever the registry then holds.
            loadCache(filename);
        } else {
            newmap.deleteListener = deleteListener;
            newmap.statusListener = statusListener;
            if(merge) {
                // The identity check keeps merge from being called with the map itself.
                if(cacheMap != null && newmap != cacheMap) {
                    newmap.merge(cacheMap);
                }
            }
            cacheMap = newmap;
        }

        // Updated in both branches; the loader receiver accepts a plain LOADED only for this name.
        currentFile = filename;
    }

    /**
     * Declared before cacheMap because field initializers run in textual order; the cacheMap
     * initializer below would otherwise receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filename, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, filename);
            } else {
                // The string resource is formatted with the file name, and the key goes in the
                // FILE extra.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * statusListener is declared after this line, so it is still null at this point; onCreate
     * attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes isChanged true until the next SAVED
     * reply, and is then broadcast as STATUS_CHANGE.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, state);
            if(listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Example: a change stamped at 1000 ms after a save stamped at 900 ms gives true; a later
     * SAVED at 1100 ms gives false.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created lazily on channel "audio_cache" and reused by download and the
     * PROGRESS handler. setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process; every send and receiver registration
        // here uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O. The id must match the builder's
        // "audio_cache". Creating a channel that already exists does not change most of its
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replacing AudioCacheMap.EMPTY keeps the listener below from ever being attached to that
        // shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once per instance, and its filter lists every outcome its
        // helper service can report.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beltetra.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.beltetra.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.beltetra.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.beltetra.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.beltetra.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beltetra.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.beltetra.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.beltetra.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save in flight.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beltetra.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.beltetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.beltetra.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.beltetra.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load is in flight at start.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beltetra.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.beltetra.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.beltetra.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no downloader, loader or saver reply runs while the
        // map is torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveCurrentCache lets the final save start even if a save
            // of the same name still counted as running.
            savingFile = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is still started, but its reply is no longer received because saverReceiver
        // was unregistered above.
        saveCurrentCache();

        // The map stays reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Requires a non-null intent and action, since both are dereferenced. START and SET_ITEM do
     * nothing beyond starting the service. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.beltetra.AudioCache.action.START")) {
        } else if(action.equals("com.beltetra.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaving ignores the call.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status changed since the last
            // SAVED reply.
            boolean onlyIfChanged = intent.getBooleanExtra("com.beltetra.extra.ONLY_IF_CHANGED", false);

            if (onlyIfChanged) {
                if(isChanged()) {
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        } else if(action.equals("com.beltetra.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
            // Same fallback as for saving; loadCache ignores an empty name.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if(action.equals("com.beltetra.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.beltetra.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.beltetra.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beltetra.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltetra.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.beltetra.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A save is considered finished on SAVED, CANCELLED or ERROR. Each outcome clears savingFile
     * and then starts any queued pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltetra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                // A reply for a name other than savingFile, such as a late reply for an earlier
                // save, is dropped.
                if(filename != null && filename.equals(savingFile)) {
                    // Stamped at reply time, so isChanged stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if( "com.beltetra.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.beltetra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under whatever name is given, which lets switchCache save it under the
     * old name before switching.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Keys that have a request sent by download or announced by a DOWNLOADING broadcast. The set
     * is lazily created and set back to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;

    private void addPending(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe: a null set or a null key gives false.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Every broadcast below is a local broadcast with CATEGORY_DEFAULT and an AudioCache action.
     */
    final void broadcastDownloaded(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FROM_URI", uri);
        intent.putExtra("com.beltetra.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FROM_URI", uri);
        intent.putExtra("com.beltetra.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, so receivers see an error with no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The deletion paths pass the entry key here, so FILE carries that key rather than a path.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.beltetra.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum constant name, so receivers can turn it back with valueOf;
     * state must be non-null.
     */
    final void broadcastStatusChange(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.STATUS", state.name());
        intent.putExtra("com.beltetra.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name and a name already being loaded, so a repeated request doesn't start a
     * second loader. Unlike saves, the loader is started with plain startService.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.beltetra.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);

            // Starting the queued name here stops the saver receiver from loading it a second
            // time.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * LOADED carries either the current file's content or, with MERGE_AND_DELETE, a file requested
     * by requestLoad that is folded into the current map. A plain LOADED for any other name is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltetra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.beltetra.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // merge the loaded cache into the current one, then drop the loaded file
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Nothing happens when the registry holds no map for the loaded name.
                            AudioCacheMap newmap = getCacheMap(filename);
                            if(newmap != null) {
                                if(newmap != null) {
                                    newmap.deleteListener = deleteListener;
                                    newmap.statusListener = statusListener;
                                    if(newmap != cacheMap && cacheMap != null) {
                                        newmap.merge(cacheMap);
                                    }
                                    // Re-registered under currentFile, so the merged content now
                                    // lives under the current name; the loaded name's entry is
                                    // removed below.
                                    cacheMap = newmap;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File src = getFileStreamPath(filename);
                                final String path = src.getAbsolutePath();
                                if(src.exists()) {
                                    // The callback is empty, so the task's result is ignored here.
                                    CheckTask task = new CheckTask(new CheckTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {}
                                    });
                                    task.execute(path);
                                }
                                // Flagged so that requestLoad never asks for this name again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamped so that the merged map counts as changed and is saved
                                // later. loadingFile is left alone because requestLoad never sets
                                // it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Merge is requested so that the map made active by setCurrentCache, with
                        // any changes since, is passed to merge on the registered map.
                        setCurrentCache(filename, true);

                        if(filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after the map is adopted.
                        loadingFile = "";
                    }
                }
            } else if( "com.beltetra.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if( "com.beltetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.beltetra.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request the missing file is only flagged, and no error is
                // broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if( "com.beltetra.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.beltetra.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.beltetra.extra.MERGE_AND_DELETE", false);
                // Loader errors for merge-and-delete requests are ignored without any broadcast.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * filename must be non-null, since its length is read first. Example: with current file "b",
     * requestLoad("a") starts the loader for "a" with MERGE_AND_DELETE, unless "a" was flagged not
     * found. loadingFile is not set, so this never blocks or is blocked by loadCache.
     */
    public final void requestLoad(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.beltetra.extra.FILENAME", filename);
                intent.putExtra("com.beltetra.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Makes the given file the current cache, saving the previous one first.
    public final void switchCache(String filename) {
        // An empty name is ignored.
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFile)) {
                    return;
                }
                // With no file current yet, merge is requested, so a map already registered under
                // the name receives the entries gathered before any file was chosen.
                if(currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                // Registering the map under the old name keeps it reachable after cacheMap
                // switches, even if startSaving skips because a save of that name is already
                // running.
                putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null after onDestroy; the old map is then neither
            // registered nor saved.
            setCurrentCache(filename, false);
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache the download was started for. Events are applied to the
     * active map when that name is currentFile or when the active map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.beltetra.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started while another file was current, or for events without
            // the extra.
            boolean updatingCurrent = filename != null && filename.equals(currentFile);

            if ("com.beltetra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (updatingCurrent || cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.beltetra.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                    // Marking the key pending makes a second download call return early instead of
                    // sending a duplicate request.
                    addPending(uri);

                    broadcastDownloading(uri, path);
                }
            }

            if ("com.beltetra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    // When updatingCurrent is false but the active map holds the key, both this
                    // block and the updater forwarding below run.
                    if(updatingCurrent || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.beltetra.extra.TO_PATH");
                        cacheMap.setComplete(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.beltetra.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored, so autoplay failure does not
                        // affect the cache update.
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltetra.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the key is removed just below; reading it afterwards would
                        // always give false for keys that are not from the current file.
                        boolean prev = updatingCurrent || isPending(uri) ? true : false;
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only downloads counted by download, or for the current file, lower the
                        // counter, and it is clamped at zero against repeated final events.
                        if(prev) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                // true also removes the notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so its entry is recorded there
                    // by AudioCacheUpdater.
                    if(!updatingCurrent) {
                        // download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.beltetra.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.beltetra.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, including the autoplay ones, which
                                // the updater receiver reads back from its SAVED reply.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.beltetra.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.beltetra.extra.KEY", uri);
                            updaterIntent.putExtra("com.beltetra.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if( "com.beltetra.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (updatingCurrent || cacheMap.hasItem(uri))) {
                    long progress = intent.getLongExtra("com.beltetra.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.beltetra.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.beltetra.extra.TO_PATH");

                    // Example: TO_PATH "/x/y/song.mp3" shows "song.mp3"; a path with no '/' is
                    // split on '\\' instead, and a missing path shows "".
                    String name = "";
                    if(path != null) {
                        name = path;
                        int pos = name.lastIndexOf('/');
                        if(pos < 0) {
                            pos = name.lastIndexOf('\\');
                        }
                        if(pos >= 0) {
                            name = name.substring(pos+1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)length, (int)progress, false)
                            .build();

                    // Posts under the same id used by startForeground, so progress replaces the
                    // foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if( "com.beltetra.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (updatingCurrent || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    // The counter and pending set are handled as for DOWNLOADED.
                    if(updatingCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if( "com.beltetra.FileDownloader.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("com.beltetra.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (updatingCurrent || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.beltetra.extra.ERROR_MESSAGE");
                    // With a downloader message, the text is sent in the ERROR_MESSAGE extra of the
                    // error broadcast. Otherwise a bare error goes out.
                    if(message != null && message.length() > 0) {
                        // Unlike broadcastErrorMessage, no FILE extra is set here.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.beltetra.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.beltetra.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    if(updatingCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads forwarded from another cache file. Counter
     * handling applies only to keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltetra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.beltetra.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.beltetra.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.beltetra.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.beltetra.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // False when the DOWNLOADED handler has already removed this key, so only the
                    // broadcast goes out and the counter is not lowered twice.
                    if(isPending(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if( "com.beltetra.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String uri = intent.getStringExtra("com.beltetra.extra.KEY");
                // CANCELLED and ERROR for keys that are not pending are ignored without any
                // broadcast.
                if(uri != null && uri.length() > 0 && isPending(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if( "com.beltetra.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String uri = intent.getStringExtra("com.beltetra.extra.KEY");
                if(uri != null && uri.length() > 0 && isPending(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * This and the next two setters delegate to the active map and do nothing after onDestroy.
     */
    @Override
    public final void setStatus(String filename, CacheItem.CacheState status) {
        if(cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    @Override
    public final void setProgress(String filename, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }

    @Override
    public final void setComplete(String filename, boolean complete) {
        if(cacheMap != null) {
            cacheMap.setComplete(filename, complete);
        }
    }

    @Override
    public final boolean downloadFile(String uri) {
        // A plain download with no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING entries get a CANCEL request; the outcome comes back as a
        // FileDownloader CANCELLED broadcast, handled above.
        if(cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.beltetra.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.beltetra.extra.FROM_URI", uri);
                intent.putExtra("com.beltetra.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.beltetra.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * A key already pending returns true and starts no second request. The counter and foreground
     * notification are raised only when a request is sent.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a pending key returns true even when the cache is disabled or the map
        // is gone.
        if(isPending(uri)) {
            return true;
        }

        if(cacheMap != null && uri != null && uri.length() > 0) {
            // An entry whose file is missing from disk falls through and is downloaded again.
            if(!overwrite && cacheMap.hasFile(uri)) {
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if(file.exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    // Nothing is queued and the counter is not raised for a file already on disk.
                    return true;
                }
            }
            // With the cache disabled the method returns false and changes nothing.
            if(CachePreferences.isCacheEnabled()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // The counter rises before the service goes to the foreground; each final event
                // for the key lowers it again.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; its result is not used.
                dir.mkdirs();
                String path = cacheMap.createPath(uri);
                // The path is stored before the request is built, and TO_PATH is read back from
                // the map.
                cacheMap.setPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.beltetra.extra.FROM_URI", uri);
                intent.putExtra("com.beltetra.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.beltetra.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.beltetra.extra.AUTOPLAY", autoplay);
                // Lets the downloader's replies be matched to the cache that was current when the
                // request was made.
                intent.putExtra("com.beltetra.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.beltetra.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.beltetra.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.beltetra.extra.OVERWRITE", overwrite);
                // Tells the downloader that text/html responses are not acceptable.
                ArrayList<String> mimeTypesExclude = new ArrayList<>();
                mimeTypesExclude.add("text/html");
                intent.putStringArrayListExtra("com.beltetra.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesExclude);

                startService(intent);

                // Added after the request is sent; DOWNLOADING may add it again, which the set
                // absorbs.
                addPending(uri);

                return true;
            }
        }

        // Reached for a null or empty key, a null map, or a disabled cache.
        return false;
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FROM_URI", uri);
        intent.putExtra("com.beltetra.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.beltetra.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltetra.extra.FROM_URI", uri);
        intent.putExtra("com.beltetra.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key has a file record, even if the delete runs later or the path is
     * empty. Returns false when the cache is disabled, the map is null, the key is empty, or no
     * file record exists.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if(CachePreferences.isCacheEnabled()) {
                if(cacheMap.hasFile(uri)) {
                    final String filename = cacheMap.getPath(uri);
                    if(filename != null && filename.length() > 0) {
                        File file = new File(filename);
                        if(file.exists()) {
                            // The map stays in the registry after onDestroy clears cacheMap.
                            final AudioCacheMap map = cacheMap;
                            CheckTask task = new CheckTask(new CheckTask.ResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if(result) {
                                        map.setComplete(uri, false);
                                        map.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, filename);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            // The delete runs asynchronously; true is returned before its callback
                            // updates the entry and broadcasts.
                            task.execute(filename);
                            return true;
                        }
                        else {
                            // A record whose file is already gone is reset at once, with no
                            // broadcast.
                            cacheMap.setComplete(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if(cacheMap != null) {
            return cacheMap.getItem(uri);
        }

        // CacheItem.empty() is returned instead of null once the map is gone.
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if(cacheMap != null) {
            return cacheMap.hasItem(uri);
        }

        return false;
    }

    public final boolean hasFile(String uri) {
        if(cacheMap != null) {
            return cacheMap.hasFile(uri);
        }

        return false;
    }

    public final String getFilePath(String uri) {
        if(cacheMap != null) {
            return cacheMap.getPath(uri);
        }

        // An empty string is returned instead of null once the map is gone.
        return "";
    }
}
