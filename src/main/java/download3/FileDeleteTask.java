/*
 * Deletes a download directory on a background thread. The directory named by the first parameter
 * is renamed to that path plus the current time in milliseconds, and the renamed tree is then
 * removed depth-first.
 */
package download3;

import android.os.AsyncTask;

import app.util.Logger;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Void> {

    private void deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; files != null && i < files.length; i++)
                    deleteRecursively(files[i]);
            }
        }

        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory; a failure is logged, not thrown.
        if (!file.delete()) {
            Logger.warn(file.getAbsolutePath() + " delete fail");
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        File downloadDir = new File(params[0]);
        // clean all download files
        File tempDir = new File(params[0] + System.currentTimeMillis());
        // If the rename fails, for example because the directory is absent, nothing is deleted.
        if (downloadDir.renameTo(tempDir)) {
            deleteRecursively(tempDir);
        }

        return null;
    }
}
