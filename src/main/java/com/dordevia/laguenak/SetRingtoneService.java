/*
 * An IntentService whose worker thread takes one request at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from extras and calls setSound. setSound picks the
 * target directory and media store flags, creates the media store entry and copies the bytes from
 * open into it. Only after a full copy does it make that entry the default sound. The outcome goes
 * back over a local broadcast.
 */
package com.dordevia.laguenak;

import android.app.IntentService;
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
 * Copies a track into external storage, adds it to the media store as a ringtone, notification
 * or alarm sound (RingtoneManager's types 1, 2 and 4) and makes it that default sound. Answers
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the reply actions, so a sender and a receiver must use
     * the same string.
     */
    private static final String PREFIX = "com.example.laguenak.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply broadcast at all.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to 0, which matches no branch in setSound, so the reply is
        // ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String event = "ERROR";
        try {
            setSound(item, folder, type);
            event = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        // The reply action is the prefix plus the event, for example the prefix followed by
        // RINGTONE_SET.
        Intent reply = new Intent(PREFIX + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers in this process hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        ContentValues values = new ContentValues();
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
        } else {
            // The type is checked before the item is touched, so a bad type fails without creating
            // any file or row.
            throw new IOException("Unknown sound type " + type);
        }
        // The file name is the last URI segment, with every character outside letters, digits,
        // dot, underscore and dash replaced by an underscore; for example "my song.mp3" becomes
        // "my_song.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // An empty or missing title falls back to the cleaned file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        // An extension with no known MIME type is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store places the file and hands out a stream to it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert leaves both uri and out null, and the check below then reports it.
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // If the directory cannot be created, the FileOutputStream constructor throws, which
            // ends in ERROR.
            target.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            out = new FileOutputStream(target);
            // On older systems the file is opened before the row is inserted, and the row points
            // at it through its absolute path.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        if (uri == null || out == null) {
            throw new IOException("Not added to the media store: " + name);
        }
        // The stream is closed and the new row removed when the track cannot be read or copied.
        try (OutputStream target = out; InputStream in = open(item, folder)) {
            byte[] buffer = new byte[16384];
            int n;
            // Copies until read returns -1 at the end of the source.
            while ((n = in.read(buffer)) > 0) {
                target.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // The media store row is deleted before rethrowing, so a failed copy leaves no entry
            // that names a broken sound.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Runs only after the copy has finished without an exception.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** An asset from the playlist folder, the cached copy, or the file at its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset path is the item URI alone, or it is prefixed with the folder; for example
            // folder "bells" and "a.mp3" give "bells/a.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        // A file at the path AudioCacheMap.EMPTY generates for the URI takes precedence over
        // downloading from the URL.
        File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
