/*
 * Callback interface with one method that takes no arguments.
 */
package com.lorratix.comboray.utils;

public interface Callback {
	public void values();
}
