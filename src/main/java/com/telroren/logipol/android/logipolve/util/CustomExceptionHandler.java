package com.telroren.logipol.android.logipolve.util;

import com.telroren.logipol.android.logipolve.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to DIR_LOGS/logipolPve_crash_<ms>.log, which
 * ParametresActivity.envoiLogs sends to the support (it takes the files ending in "log") and
 * Constants deletes after 15 days. The exception is then handed to the handler that was the
 * default before, so the application still stops as usual.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	/**
	 * BaseActivityLVe installs a new instance in every onCreate. When the default handler is
	 * already one of these, its own predecessor is taken instead, so a crash is written once.
	 */
	public CustomExceptionHandler() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		if (defaultUEH instanceof CustomExceptionHandler) {
			defaultUEH = ((CustomExceptionHandler) defaultUEH).defaultUEH;
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		File fichier = new File(Constants.DIR_LOGS + "/logipolPve_crash_" + System.currentTimeMillis() + ".log");
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(fichier));
			e.printStackTrace(pw);
			pw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// A plain JVM (unit tests) may have had no default handler: the trace is then only in the file.
		if (defaultUEH != null) {
			defaultUEH.uncaughtException(t, e);
		}
	}
}
