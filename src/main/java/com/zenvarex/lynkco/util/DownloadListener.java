/*
 * Receives a DownloadTask's start, byte progress and final outcome.
 */
package com.zenvarex.lynkco.util;

public interface DownloadListener {
    void onStart(String file);

    void onProgress(long current, long total);

    void onComplete();

    void onError(Exception e);

    void onCancel();
}
