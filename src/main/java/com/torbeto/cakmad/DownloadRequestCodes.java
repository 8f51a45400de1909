/*
 * Keeps one atomic counter for the whole process. Each call returns the next value, starting at
 * 1001, with no repeats even across threads.
 */
package com.torbeto.cakmad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for download PendingIntents, a new one on each call, so no two pending
 * downloads share one.
 */
public final class DownloadRequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private DownloadRequestCodes() {
	}

	public static int nextRequestCode() {
		return lastCode.incrementAndGet();
	}
}
