package com.renvinor.jaelani;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a value not given before in this process, so
 * a new PendingIntent never matches an earlier one and never takes over its extras.
 */
public final class RequestCodeGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
