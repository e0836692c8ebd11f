// Stand-in for the Facebook SDK 3 SessionState: the state a session's status callback is told.
package com.facebook;

/**
 * SDK 3 has more states, such as CREATED, OPENING and CLOSED.
 */
public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED
}
