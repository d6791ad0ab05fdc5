/*
 * Shared log tag constant, taken from the Parser class's simple name.
 */
package com.zenvarex.lynkco.parser;

public interface Tag {
    String TAG = Parser.class.getSimpleName();
}
