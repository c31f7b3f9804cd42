package com.lorratix.comboray.Config;

/**
 * Supplies StrParser with its input one line at a time.
 */
public interface StrParserInputListener {
	/**
	 * Copies the next line into buf and returns its length; a negative value marks end of input.
	 */
	int OnFetchLine(char[] buf);
}
