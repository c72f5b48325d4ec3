/*
 * Hands out request codes from one process-wide atomic counter, starting at 1.
 */
package com.beltetra;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code not given before in this process, so
 * two PendingIntents whose intents differ only in extras are not taken for one another.
 */
public final class RequestCodes {

	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// The atomic increment keeps concurrent callers from sharing a code; it wraps after
		// Integer.MAX_VALUE.
		return lastCode.incrementAndGet();
	}
}
