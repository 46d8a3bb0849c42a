package com.pritano.android.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default handler of uncaught exceptions: it logs the crash, writes it to a file in the app's
 * "crash" folder, then hands it on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String CRASH_DIR = "crash";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
	}

	public static CrashHandler getSingletonInstance() {
		return INSTANCE;
	}

	/**
	 * Installs this as the default handler. Called again, it keeps the handler it first replaced,
	 * so it never hands a crash on to itself.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			record(thread, ex);
		} catch (Throwable t) {
			Log.e(TAG, "Failed to record a crash", t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	private void record(Thread thread, Throwable ex) throws IOException {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		long time = System.currentTimeMillis();
		writer.println("time: " + time);
		writer.println("thread: " + thread.getName());
		writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
		ex.printStackTrace(writer);
		writer.flush();
		String report = text.toString();
		Log.e(TAG, report);

		if (context == null) {
			return;
		}
		File dir = new File(context.getFilesDir(), CRASH_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + time + ".log"));
		try {
			out.write(report.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
