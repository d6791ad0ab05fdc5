/*
 * Converts device response text into entity objects through one shared XmlParser. Every parse
 * method follows the same pattern: null or empty input returns null without parsing, and any
 * exception thrown while parsing is logged and also yields null. Callers must therefore null-check
 * and cannot tell bad input from empty input. getThumbPath is separate: it turns a device file
 * path into a thumbnail URL.
 */
package com.zenvarex.lynkco.util;

import android.text.TextUtils;
import android.util.Log;

import com.zenvarex.lynkco.entity.LiveURL;
import com.zenvarex.lynkco.entity.MenuState;
import com.zenvarex.lynkco.entity.Menus;
import com.zenvarex.lynkco.entity.NFile;
import com.zenvarex.lynkco.entity.Status;
import com.zenvarex.lynkco.parser.Parser;
import com.zenvarex.lynkco.parser.XmlParser;

public class ParserUtil {
    private static final String TAG = ParserUtil.class.getSimpleName();

    /**
     * A single parser serves all static methods; each call passes the target class, so one
     * instance handles every entity type.
     */
    private static final Parser parser = new XmlParser();


    public static LiveURL parseLiveURL(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }



        LiveURL liveURL = null;
        try {
            liveURL = parser.parse(content, LiveURL.class);
        } catch (Exception e) {
            Log.e(TAG, "parseLiveURL catch an exception: " + e);
        }
        return liveURL;
    }

    public static Status parseStatus(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        Status status = null;
        try {
            status = parser.parse(content, Status.class);
        } catch (Exception e) {
            Log.e(TAG, "parseStatus catch an exception: " + e);
        }
        return status;
    }

    public static Menus parseMenus(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        Menus menus = null;
        try {
            menus = parser.parse(content, Menus.class);
        } catch (Exception e) {
            Log.e(TAG, "parseStatus catch an exception: " + e);
        }
        return menus;
    }

    public static MenuState parseMenuState(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        MenuState menuState = null;
        try {
            menuState = parser.parse(content, MenuState.class);
        } catch (Exception e) {
            Log.e(TAG, "parseStatus catch an exception: " + e);
        }
        return menuState;
    }

    public static NFile parseFileList(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        NFile file = null;
        try {
            file = parser.parse(content, NFile.class);
        } catch (Exception e) {
            Log.e(TAG, "parseFileList catch an exception: " + e);
        }
        return file;
    }

    /**
     * Removes every A:\ occurrence, turns backslashes into slashes, and appends the result to
     * BASE_URL with the thumbnail command. For example, A:\CARDV\PHOTO\x.JPG becomes BASE_URL +
     * CARDV/PHOTO/x.JPG?custom=1&cmd=4001. A null rawPath throws NullPointerException.
     */
    public static String getThumbPath(String rawPath) {
        return URLConstant.BASE_URL + rawPath.replace("A:\\", "").replace("\\", "/") + "?custom=1&cmd=4001";
    }
}
