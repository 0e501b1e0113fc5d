/*
 * Downloads one URL to a local file on a background AsyncTask. It reports percent progress and a
 * final failed flag to a Callback on the main thread. download() starts the task with source and
 * destination. doInBackground replaces any existing file, streams the body in 8 KB chunks and
 * returns true for failure. If the task is cancelled, AsyncTask skips onPostExecute, so
 * onCompleted is not called.
 */
package com.drarimex.videodownloader.server;

import android.os.AsyncTask;

import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloader extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = FileDownloader.class.getSimpleName();
    private Callback callback;

    private FileDownloader(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onProgress(int status);

        void onCompleted(boolean failed);
    }

    /**
     * Returns the running task so callers can cancel it. params[0] is the source URL and params[1]
     * is the destination path.
     */
    public static AsyncTask download(String src, String dest, Callback callback) {
        return new FileDownloader(callback).execute(src, dest);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Any exception, such as a network error, an IO failure or a path with no parent,
            // reaches the catch below and yields true (failed).
            File output = new File(params[1]);
            if (output.exists()) {
                output.delete();
            }
            // getParentFile() is null for a bare file name. That throws, and the download is
            // reported as failed.
            output.getParentFile().mkdirs();

            String url = params[0];

            Request request = HttpClient.getInstance().getRequest(url);

            try (Response response = HttpClient.getInstance().getClient().newCall(request).execute()) {
                // An error answer is a failure; its body is not the file
                if (!response.isSuccessful())
                    return true;
                try (InputStream input = new BufferedInputStream(response.body().byteStream());
                     OutputStream output2 = new BufferedOutputStream(new FileOutputStream(output))) {
                    // contentLength is -1 when the server sends no length. The body is still
                    // copied, but no progress is published.
                    long contentLength = response.body().contentLength();

                    byte[] data = new byte[8192];

                    if (contentLength <= 0 || output.length() != contentLength) {
                        int read;
                        long total = 0;
                        // isCancelled() is checked after each read, so cancel() stops the copy
                        // within one buffer and drops that chunk.
                        while ((read = input.read(data)) != -1 && !isCancelled()) {
                            total += read;
                            output2.write(data, 0, read);


                            if (contentLength > 0) {
                                // Float math avoids long-to-int overflow: 2,500,000 of 10,000,000
                                // bytes gives 25.
                                int progress = Math.round(total * 100f / contentLength);
                                publishProgress(progress);
                            }
                        }
                    } else {
                        //Video already downloaded, set progress to 100%
                        publishProgress(100);
                    }

                    output2.flush();
                    // false means success. It is also returned when the loop ended because of
                    // cancellation.
                    return false;
                }
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean failed) {
        if (callback != null) {
            callback.onCompleted(failed);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callback != null)
            callback.onProgress(values[0]);
    }
}
