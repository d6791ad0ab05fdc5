/*
 * Central list of device command URLs, each built as BASE_URL plus a query with custom=1 and a cmd
 * number, some with fixed extra parameters. All values are computed once, when the interface is
 * initialized.
 */
package com.zenvarex.lynkco.util;

public interface URLConstant {
    /**
     * Read from the dashcam.url system property, with a built-in default, so the property must be
     * set before this interface is first loaded. The value should end in / because Retrofit's
     * baseUrl rejects a path without a trailing slash, and the endpoints here and getThumbPath
     * append directly after it.
     */
    String BASE_URL = System.getProperty("dashcam.url", "http://192.168.1.254/");
    /**
     * The device's host name, taken from BASE_URL, for the notification socket and the live views.
     */
    String HOST = java.net.URI.create(BASE_URL).getHost();
    String GET_FREE_SPACE = BASE_URL + "?custom=1&cmd=3017";
    String GET_MENU_ACTIVE_STATE = BASE_URL + "?custom=1&cmd=3014";
    String GET_MENU_LIST = BASE_URL + "?custom=1&cmd=3031&str=11223344";
    String GET_LIVE_URL = BASE_URL + "?custom=1&cmd=2019";
    String LIVE_STREAM_CTRL = BASE_URL + "?custom=1&cmd=2015";
    String GET_VIDEO_REC_TIME = BASE_URL + "?custom=1&cmd=2016";
    //Photo
    String SNAPSHOT = BASE_URL + "?custom=1&cmd=2017";
    String TAKE_PIC = BASE_URL + "?custom=1&cmd=1001";
    //Setting
    String SET_TIME = BASE_URL + "?custom=1&cmd=3006";
    String SET_DATE_TAG = BASE_URL + "?custom=1&cmd=2008";
    String SET_AUDIO_RECORD = BASE_URL + "?custom=1&cmd=2007";
    String SET_LOOP_REC = BASE_URL + "?custom=1&cmd=2003";
    String SET_DATE = BASE_URL + "?custom=1&cmd=3005";
    String SET_VIDEO_RESOLUTION = BASE_URL + "?custom=1&cmd=2002";
    String SET_VIDEO_RECORD = BASE_URL + "?custom=1&cmd=2001";
    String SET_GSENSOR = BASE_URL + "?custom=1&cmd=2011";
    String SET_WORK_MODE = BASE_URL + "?custom=1&cmd=3001";
    String GET_DEVICE_ID = BASE_URL + "?custom=1&cmd=8116";
    String GET_DEVICE_VERSION = BASE_URL + "?custom=1&cmd=3012";
    String SET_WIFI_SSID = BASE_URL + "?custom=1&cmd=3003";
    String SET_WIFI_PWD = BASE_URL + "?custom=1&cmd=3004";
    /**
     * Unlike most constants, the format command carries its par argument in the constant itself.
     */
    String SDCARD_FORMAT = BASE_URL + "?custom=1&cmd=3010&par=1";
    String GET_FILE_LIST = BASE_URL + "?custom=1&cmd=3015";
    String DELETE_FILE = BASE_URL + "?custom=1&cmd=4003";
    String SYSTEM_RESET = BASE_URL + "?custom=1&cmd=3011";
    String RECONNECT_WIFI = BASE_URL + "?custom=1&cmd=3018";
    String REMOVE_USER = BASE_URL + "?custom=1&cmd=3023";
    String GET_TOTAL_SPACE = BASE_URL + "?custom=1&cmd=8106";
    String REC_LOCK = BASE_URL + "?custom=1&cmd=8124";
}
