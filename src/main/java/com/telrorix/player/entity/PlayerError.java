/*
 * Pairs a short error message with a longer description in final fields.
 */
package com.telrorix.player.entity;

public class PlayerError {
	public final CharSequence message;
	public final CharSequence description;

	public PlayerError(final CharSequence message, final CharSequence description) {
		this.message = message;
		this.description = description;
	}
}
