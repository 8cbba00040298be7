/*
 * Checked exception that carries only a message string.
 */
package com.lorvanix.component;

public class ChatBlockedException extends Exception {

	public ChatBlockedException(String message) {
		super(message);
	}
}
