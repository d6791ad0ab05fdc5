/*
 * Parses a JSON string into an instance of the given class, using one Gson built when the parser
 * is created.
 */
package com.zenvarex.lynkco.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonParser extends Parser{
    private Gson mGson;

    public GsonParser() {
        mGson = new GsonBuilder().create();
    }

    @Override
    public <T> T parse(String srcString, Class<T> objClass) {
        return mGson.fromJson(srcString, objClass);
    }
}
