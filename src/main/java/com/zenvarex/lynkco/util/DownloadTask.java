/*
 * Downloads one URL into a file of the same name inside FileUtil.TMP_DIR, then renames it into dir
 * once the byte count matches the server's Content-Length, reporting along the way to a
 * DownloadListener. run executes the whole transfer on the calling thread, so it is handed to a
 * worker thread or executor. cancel may come from another thread and is seen through the volatile
 * flag, which run checks before starting, after each chunk and when an exception is caught. After
 * onStart, the checked paths end in one of onComplete, onError or onCancel, and the listener is
 * dropped when run returns.
 */
package com.zenvarex.lynkco.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
    private static final String TAG = DownloadTask.class.getSimpleName();
    private String url;
    private String dir;
    private String name;
    private long total;
    private long current;
    /**
     * Written by cancel on another thread; volatile makes the copy loop see the change.
     */
    private volatile boolean canceled;
    /**
     * Set to null on every exit from run, so a finished task keeps no listener reference and later
     * callbacks do nothing.
     */
    private DownloadListener listener;

    public DownloadTask(String url, String dir, String name, DownloadListener listener) {
        this.total = 0L;
        this.current = 0L;
        this.canceled = false;

        this.url = url;
        this.dir = dir;
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A task canceled before it starts returns silently, without even onStart.
        if (this.canceled) {
            return;
        }
        callOnStart();

        // onStart has already fired here, so a caller sees start followed by an
        // IllegalArgumentException error.
        if (TextUtils.isEmpty(this.url) || TextUtils.isEmpty(this.dir) || TextUtils.isEmpty(this.name)) {
            callOnError(new IllegalArgumentException());
            this.listener = null;
            return;
        }
        byte[] cache = new byte[8192];
        // Progress is throttled against this timestamp rather than reported per chunk.
        long lastUpdateMsec = System.currentTimeMillis();

        HttpURLConnection connection = null;
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setRequestMethod("GET");
            // A stall longer than these 5 seconds throws SocketTimeoutException, an IOException
            // that the catch below handles.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            // For an HTTP error status getInputStream throws, so the server's error body is never
            // written to disk.
            input = new BufferedInputStream(connection.getInputStream());
            this.total = connection.getContentLength();
            // Download into the temp dir first, then move into the target dir once complete
            File file = new File(FileUtil.TMP_DIR, this.name);
            // TMP_DIR must already exist, which FileUtil.createLocalFileDir ensures; otherwise the
            // FileNotFoundException below goes to the catch as an error.
            if (file.getParentFile() != null && file.getParentFile().exists()) {
                output = new BufferedOutputStream(new FileOutputStream(file));
                int len;
                while ((len = input.read(cache)) != -1) {
                    output.write(cache, 0, len);
                    output.flush();
                    this.current += len;
                    // The cancel check comes after the chunk is written and counted, so a cancel
                    // takes effect within one 8192-byte read.
                    if (this.canceled) {
                        break;
                    }
                    long currentMsec = System.currentTimeMillis();
                    // With reads at 400, 800 and 1200 ms after the last update, only the 1200 ms
                    // read reports progress, and the next needs at least 2200 ms; the final bytes
                    // are reported only if a second has passed.
                    if (currentMsec - lastUpdateMsec >= 1000L) {
                        callOnProgress(this.current, this.total);
                        lastUpdateMsec = currentMsec;
                    }
                }
                if (this.canceled) {
                    callOnCancel();
                } else {
                    // Only an exact match completes; getContentLength gives -1 when the length is
                    // unknown or exceeds Integer.MAX_VALUE, so such downloads end in an
                    // EOFException error.
                    if (this.current == this.total) {
                        Log.i(TAG, "download task: " + this.name + " finished");
                        File dest = new File(this.dir, this.name);
                        // renameTo reports failure by returning false rather than throwing, so
                        // that case is turned into an error here.
                        if (file.renameTo(dest)) {
                            callOnComplete();
                        } else {
                            callOnError(new IOException("rename file failed"));
                        }
                    } else {
                        callOnError(new EOFException("unexpect end of input stream"));
                    }
                }
            } else {
                throw new FileNotFoundException("tmp dir do not exists");
            }
        } catch (IOException e) {
            Log.e(TAG, "download task: " + this.name + " catch an exception: " + e);
            // A failure after cancel was requested is reported as a cancel, not as an error.
            if (this.canceled) {
                callOnCancel();
            } else {
                callOnError(e);
            }
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.listener = null;
        }
    }

    /**
     * Each callOn helper null-checks the listener, because it may be null from construction or
     * cleared by a previous run.
     */
    private void callOnStart() {
        if (this.listener != null) {
            this.listener.onStart(this.name);
        }
    }

    private void callOnProgress(long current, long total) {
        if (this.listener != null) {
            this.listener.onProgress(current, total);
        }
    }

    private void callOnComplete() {
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    private void callOnError(Exception e) {
        if (this.listener != null) {
            this.listener.onError(e);
        }
    }

    private void callOnCancel() {
        if (this.listener != null) {
            this.listener.onCancel();
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Only sets the flag; a read already blocked keeps waiting until data arrives, the stream ends
     * or the 5-second read timeout fires.
     */
    public void cancel() {
        this.canceled = true;
    }
}
