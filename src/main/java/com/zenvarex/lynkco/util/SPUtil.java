package com.zenvarex.lynkco.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. init is called once from the Application; get() returns null
 * before that.
 */
public class SPUtil {
    private static final String SP_NAME = "lynkco_sp";
    private static final SPUtil instance = new SPUtil();

    private SharedPreferences sp = null;

    private SPUtil() {
    }

    public static SPUtil getInstance() {
        return instance;
    }

    public void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences get() {
        return sp;
    }
}
