/*
 * Fetches one URL on a background thread and saves it as the local sound file named after the
 * URL's last path segment. The bytes go to a ".part" file first and are renamed onto the target
 * only after the whole stream has been read, so the target never holds a half-written download.
 * The result is true only when that rename succeeds; any exception is logged, the partial file
 * deleted and false returned.
 */
package com.apps.just4laughs.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a background sound to AppHelper.getSoundFile(last path segment), so later previews
 * play the local copy. The file is written under a temporary name and renamed when complete.
 */
public class DownloadSoundFile extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "DownloadSoundFile::";

    @Override
    protected Boolean doInBackground(String... urls) {
        String fileUrl = urls[0];
        // A URL ending in "/sounds/laugh.mp3" gives "laugh.mp3"; a string with no '/' is used
        // whole, because lastIndexOf returns -1 and the substring starts at 0.
        File target = AppHelper.getInstance().getSoundFile(fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            // Both streams are closed before disconnect runs, and the rename comes after this
            // block, so the file is complete and closed when it is moved.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                connection.disconnect();
            }
            // renameTo reports failure by returning false instead of throwing, and that false
            // becomes the task's result without the catch block running.
            return part.renameTo(target);
        } catch (Exception e) {
            DebugLogManager.getInstance().logsForError(TAG, "download failed: " + e.getMessage());
            part.delete();
            return false;
        }
    }
}
