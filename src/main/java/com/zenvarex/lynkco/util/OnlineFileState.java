/*
 * Integer codes for a file's download state, ordered from not downloaded to downloaded.
 */
package com.zenvarex.lynkco.util;

public interface OnlineFileState {

    int UNDOWNLOAD = 0;
    int PREPARE_DOWNLOAD = 1;
    int DOWNLOADING = 2;
    int DOWNLOADED = 3;
}
