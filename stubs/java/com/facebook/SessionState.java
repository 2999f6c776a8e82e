/* Stand-in for the Facebook SDK 3 SessionState (see Session). */
package com.facebook;

public enum SessionState {
	/**
	 * In the SDK, isOpened is also true for OPENED_TOKEN_UPDATED, a state this stub lacks.
	 */
	CREATED, OPENING, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
