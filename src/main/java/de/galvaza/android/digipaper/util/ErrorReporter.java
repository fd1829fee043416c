package de.galvaza.android.digipaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.galvaza.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Handler for uncaught exceptions: writes each one with app and device info into a report file
 * in the app's files folder and passes it on to the previous handler. At the next start
 * VerlagActivity offers the reports by mail (CheckErrorAndSendMail) or drops them
 * (deleteCurrentList). infomail sends app/device info and the log files to the publisher.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ErrorReporter";
	private static final String EXT = ".stacktrace";
	// Files are cut to their last part, so the mail intent stays small
	private static final int MAX_LOG = 32 * 1024;

	private Thread.UncaughtExceptionHandler previousHandler = null;
	private String filePath = null;
	private String info = "";

	public void Init(Context context) {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// a reporter of an earlier instance is replaced, not chained
		if (previousHandler instanceof ErrorReporter)
			previousHandler = ((ErrorReporter) previousHandler).previousHandler;
		filePath = context.getFilesDir().getAbsolutePath();
		info = getInfo(context);
	}

	public void uncaughtException(Thread t, Throwable e) {
		try {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			String report = "Fehlerbericht " + new Date() + "\n" + info + "Thread: " + t.getName() + "\n\n" + trace;
			FileOutputStream out = new FileOutputStream(new File(filePath, "stack-" + System.currentTimeMillis() + EXT));
			out.write(report.getBytes("UTF-8"));
			out.close();
		} catch (Throwable x) {
			Log.e(TAG, "Report not written: " + x);
		}
		if (previousHandler != null)
			previousHandler.uncaughtException(t, e);
	}

	public boolean bIsThereAnyErrorFile() {
		return getErrorFiles().length > 0;
	}

	/**
	 * Sends the stored reports in one mail (mail app chosen by the user) and deletes them.
	 */
	public void CheckErrorAndSendMail(Activity act) {
		File[] files = getErrorFiles();
		if (files.length == 0)
			return;
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < files.length; i++)
			body.append(readFile(files[i])).append("\n\n");
		sendMail(act, act.getString(R.string.error_report), body.toString());
		deleteCurrentList();
	}

	public void deleteCurrentList() {
		File[] files = getErrorFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
	}

	/**
	 * Info mail to the publisher: app and device info and the log files of this and the last run.
	 */
	public static void infomail(Activity act) {
		StringBuilder body = new StringBuilder(getInfo(act));
		String[] logs = { "System.err.txt", "System.out.txt", "System.err_last.txt", "System.out_last.txt" };
		for (int i = 0; i < logs.length; i++) {
			File log = new File(Globals.getCachePath() + logs[i]);
			if (log.exists())
				body.append("\n--- ").append(logs[i]).append(" ---\n").append(readFile(log));
		}
		sendMail(act, act.getString(R.string.infomail), body.toString());
	}

	private static void sendMail(Activity act, String subject, String text) {
		try {
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("message/rfc822");
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] { act.getString(R.string.infomail_user) });
			mail.putExtra(Intent.EXTRA_SUBJECT, subject);
			mail.putExtra(Intent.EXTRA_TEXT, text);
			act.startActivity(Intent.createChooser(mail, subject));
		} catch (Exception e) {
			FileLogger.log(e);
		}
	}

	private static String getInfo(Context context) {
		return "App: " + context.getPackageName() + " " + Globals.VERSION + "\n"
				+ "Gerät: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n";
	}

	private File[] getErrorFiles() {
		File[] files = filePath == null ? null : new File(filePath).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(EXT);
			}
		});
		return files != null ? files : new File[0];
	}

	/** The file's text, at most its last MAX_LOG characters */
	private static String readFile(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtilities.copy(in, out);
			in.close();
			String text = out.toString("UTF-8");
			return text.length() > MAX_LOG ? text.substring(text.length() - MAX_LOG) : text;
		} catch (Exception e) {
			return file.getName() + ": " + e.getMessage();
		}
	}
}
