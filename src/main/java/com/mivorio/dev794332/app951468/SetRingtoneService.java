package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            File file = copyOut(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyOut(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.matches("(?i)https?://.*")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Adds the copy to MediaStore (replacing an older row for the same path) as that kind of sound. */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
