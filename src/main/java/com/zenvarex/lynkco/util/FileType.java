/*
 * Three distinct int codes, 0 to 2, for kinds of file.
 */
package com.zenvarex.lynkco.util;

public interface FileType {
    int VIDEO = 0;
    int PHOTO = 1;
    int EVIDEO = 2;
}
