/*
 * Runs one ringtone request per start intent on the IntentService worker thread. onHandleIntent
 * reads the item, folder and sound type, openTrack picks a stream by source, and insertSound
 * copies it through copy into the audio collection. The returned uri then becomes the system
 * default for that type. onHandleIntent closes the input stream, while copy closes each output
 * stream. Failures from I/O or a missing permission end in an ERROR broadcast carrying the
 * exception message instead of the success broadcast.
 */
package com.beltetra;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that makes a track the default ringtone, notification sound or alarm sound. The
 * track (an asset of the playlist's folder, a local file or a remote file, which is downloaded) is
 * copied into the shared media store as that kind of sound and set through RingtoneManager. The
 * outcome goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every action and extra name below starts with this prefix, except EXTRA_ERROR_MESSAGE, which
     * has its own string.
     */
    private static final String PREFIX = "com.beltetra.SetRingtoneService.";

    // Extras of the start intent
    /*package*/ static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /*package*/ static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /*package*/ static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    // Result broadcasts
    /*package*/ static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /*package*/ static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /*package*/ static final String EXTRA_ERROR_MESSAGE = "com.beltetra.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the ringtone; an unknown value falls through to
        // the Ringtones folder and clears all three flags in insertSound.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri;
            InputStream in = openTrack(item, folder);
            // The inner try closes the input even when insertSound throws, before the outer catch
            // turns the failure into a broadcast.
            try {
                uri = insertSound(item, type, in);
            } finally {
                in.close();
            }
            // The default changes only after the copy and insert succeeded; setting it needs
            // permission to write system settings, and a SecurityException is reported like an I/O
            // failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | SecurityException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            // getMessage can be null, in which case receivers get a null message extra.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    /**
     * An asset is read from the playlist's asset folder, an http(s) address is downloaded, and
     * anything else is a local file (a path or a file: uri).
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the folder extra, e.g. folder "rain" and uri "drop.mp3"
            // open "rain/drop.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            // The remote stream is read once, directly by copy, with no temporary file.
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
    }

    /**
     * Copies the track into the shared audio collection, flagged as the kind of sound asked for,
     * and returns its media store uri. From Android 10 the media store writes the file itself;
     * before, the file is written to the public sound folder and its path recorded.
     */
    private Uri insertSound(AudioItem item, int type, InputStream in) throws IOException {
        // The last path segment names the stored file, e.g. "tones/bell.ogg" gives "bell.ogg",
        // which also supplies the "ogg" extension for the MIME lookup.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Alarms and notifications get their own public folders; every other type, including the
        // default ringtone, goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, item.album);
        // For each of the three known types exactly one of these flags is true, marking the entry
        // as that kind of sound alone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 the entry is placed by RELATIVE_PATH and held pending, hidden from other
        // apps, until its bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }
            // copy closes the media store output stream, so the bytes are complete before
            // IS_PENDING is cleared.
            copy(in, resolver.openOutputStream(uri));
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Setting IS_PENDING back to 0 publishes the entry so RingtoneManager and other apps
            // can read it.
            resolver.update(uri, done, null, null);
            return uri;
        }

        // If the folder cannot be created, opening the FileOutputStream below throws
        // FileNotFoundException, which ends in the error broadcast.
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        // A file with the same name in that folder is overwritten.
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        // Before Android 10 the row points at the written file through the DATA column.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("Could not add " + name + " to the media store");
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the output is always closed, while the input is
     * left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void broadcast(Intent intent) {
        // Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must also list
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
