/*
 * Declares a single generic step that turns a string into an object of a requested class.
 */
package com.zenvarex.lynkco.parser;

import java.lang.reflect.InvocationTargetException;

public interface IParser {
    <T> T parse(String srcStr, Class<T> objClass) throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, InstantiationException;
}
