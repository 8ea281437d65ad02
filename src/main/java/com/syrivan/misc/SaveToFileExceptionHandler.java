/*
 * Chains an uncaught-exception handler that first writes the crash's thread and stack trace to a
 * timestamped text file on external storage, then hands the same exception to the wrapped handler.
 * The file is written before delegation, and any failure while saving is logged and swallowed so
 * the wrapped handler still runs.
 */
package com.syrivan.misc;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Save all unhandled exception stack traces to a file on SD card
 * (usually /Android/data/ru.evsaria.syrivan/errors)
 *
 */
public class SaveToFileExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * May be null, in which case the crash is only saved to file.
	 */
	private Thread.UncaughtExceptionHandler handler;

    public SaveToFileExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		this.handler = handler;
	}

	public void uncaughtException(Thread t, Throwable e) {
    	saveToFileNoException(t, e);
        if (handler != null) {
        	handler.uncaughtException(t, e);
        }
    }

    /**
     * Catching Throwable keeps a storage or write error from replacing the original crash before
     * the wrapped handler sees it.
     */
    private void saveToFileNoException(Thread t, Throwable e) {
		try {
			saveToFile(t, e);
		} catch (Throwable f) {
			Log.e(f);
		}
	}

    private void saveToFile(Thread t, Throwable e) throws FileNotFoundException {
    	// When external storage is not mounted, nothing is written and no message is logged.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			String stackTraceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/ru.evsaria.syrivan/errors";
			// Names follow syrivan_stack_trace_ plus year_month_day_hour_minute_second. Two
			// crashes within the same second share a name, and the later one overwrites the
			// earlier.
			String fileName = "syrivan_stack_trace_" + dateFormat.format(new Date()) + ".txt";
			File stackTraceDirFile = new File(stackTraceDir);
			if (!stackTraceDirFile.exists()) {
				// If the directory cannot be created, the PrintWriter constructor throws
				// FileNotFoundException, which saveToFileNoException catches.
				stackTraceDirFile.mkdirs();
			}
			File stackTraceFile = new File(stackTraceDirFile, fileName);
			PrintWriter printWriter = new PrintWriter(stackTraceFile);
			try {
				printWriter.append("Thread: " + t.getId() + ", " + t.getName());
				printWriter.append('\n');
				printWriter.append('\n');
				printWriter.append("Stack trace:");
				e.printStackTrace(printWriter);
			} finally {
				printWriter.close();
			}
            Log.i("Stack trace saved to file " + stackTraceFile.getAbsolutePath());
    	}
	}
}
