package com.nullwire.trace;

import android.content.Context;

/**
 * Stand-in for the crash-report library's ExceptionHandler, which no registry serves. register
 * installs DefaultExceptionHandler for the process, which keeps each uncaught exception's stack
 * trace in the app's files directory; no report is sent to any server.
 */
public final class ExceptionHandler {

	private ExceptionHandler() {
	}

	public static boolean register(Context context) {
		return register(context, true);
	}

	/**
	 * The second argument is accepted for the library's signature; traces are kept either way.
	 */
	public static boolean register(Context context, boolean processTraces) {
		DefaultExceptionHandler.sTraceDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof DefaultExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(current));
		}
		return true;
	}
}
