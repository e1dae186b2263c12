package com.nullwire.trace;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stand-in for the crash-report library's DefaultExceptionHandler, which no registry serves.
 * Each recorded throwable's stack trace is written to its own .stacktrace file in the directory
 * that ExceptionHandler.register gave (the app's files directory), where the app can read it.
 * Uncaught exceptions are recorded and then passed on to the handler that was there before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	static File sTraceDir;
	private final Thread.UncaughtExceptionHandler mPrevious;

	DefaultExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	public static void recordException(Throwable throwable) {
		Log.e("DefaultExceptionHandler", "recorded exception", throwable);
		if (sTraceDir == null) {
			return;
		}
		File trace = new File(sTraceDir, System.currentTimeMillis() + ".stacktrace");
		try (PrintWriter writer = new PrintWriter(new FileWriter(trace))) {
			throwable.printStackTrace(writer);
		} catch (IOException e) {
			Log.e("DefaultExceptionHandler", "could not write " + trace, e);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		recordException(throwable);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, throwable);
		}
	}
}
