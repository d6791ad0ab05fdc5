/*
 * Common abstract base that both the JSON and XML parsers extend.
 */
package com.zenvarex.lynkco.parser;

public abstract class Parser implements IParser {
}
