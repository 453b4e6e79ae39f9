/*
 * Runs each request on IntentService's worker thread, one at a time. store() opens the track,
 * copies it into the shared folder for the sound type and makes a MediaStore row for it. The
 * resulting content URI becomes the default for that type. Any IOException or RuntimeException
 * along the way is caught and turned into the ERROR broadcast with its message, so the caller
 * always gets exactly one broadcast per request.
 */
package com.mivorio.dev794332.app951468;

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
 * Makes a track the default ringtone, notification or alarm sound: copies it out of the app (an
 * asset under AUDIO_FOLDER, a file or a URL) into the shared Ringtones, Notifications or Alarms
 * folder, registers it with MediaStore and sets it by RINGTONE_TYPE. Answers with the local
 * broadcast RINGTONE_SET or ERROR (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by all extras and actions, keeping them distinct from other apps' keys.
     */
    private static final String P = "com.mivorio.dev794332.app951468.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = P + "ERROR_MESSAGE";
    static final String RINGTONE_SET = P + "RINGTONE_SET";
    static final String ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Assumed to succeed; the catch replaces it with the error intent.
        Intent result = new Intent(RINGTONE_SET);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null" rather than failing while
            // reporting.
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder for its kind of sound and registers it with MediaStore. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION picks Notifications, TYPE_ALARM picks Alarms, and every other type,
        // ringtone included, picks Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last segment, e.g. "a/b/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // An unknown extension leaves mimeType null, so the generic audio type is stored instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true for the known types, so the sound lists it only
        // under its own kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Opened before either branch, so a missing source fails before MediaStore gets a row; the
        // finally below closes it on every path.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the shared folder and hands it out.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Q on, MediaStore creates the file under RELATIVE_PATH, and the bytes are
                // written through the returned URI.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // A null URI skips the copy; the check after the try turns it into an error.
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A missing folder that mkdirs cannot create stops the request before any file is
                // written.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // An existing file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // Removes any row already stored for this path, so repeating the same track does
                // not leave duplicate rows.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
        } finally {
            in.close();
        }
        // Covers both branches: a refused insert ends as an ERROR broadcast.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        return uri;
    }

    /** The track: an asset under the playlist's folder, a URL or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The asset path joins the folder and the URI, e.g. folder "sounds" and "bell.mp3"
            // give "sounds/bell.mp3"; with no folder the URI is used alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Matches http or https in any case; everything else that is not an asset is read as a
        // local file path.
        if (item.uri.matches("(?i)https?://.*")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream may return null, and this turns that case into an IOException.
        if (out == null) {
            throw new IOException("No output");
        }
        try {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when a read or write fails; the input is left to the
            // caller.
            out.close();
        }
    }
}
