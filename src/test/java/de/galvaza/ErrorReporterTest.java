/*
 * Crashes VerlagActivity's process with an uncaught exception in a thread and restarts the app
 * through the host to see the report offered. Cancelling means no further offer; OK hands a mail
 * to another app, after which it is not offered again. The info mail comes from the options menu.
 */
package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.galvaza.android.Activity.VerlagActivity;

import org.junit.Test;

/** J12: crash reports kept and offered at the next start; the info mail. */
public class ErrorReporterTest extends AppTest {

	@Test
	public void crashReportOfferedAtNextStart() throws Exception {
		start(VerlagActivity.class);
		crash();
		host.restart();
		assertTrue(host.await("Fehlerbericht", 2));
		host.tap("Abbrechen");
		host.restart();
		// The one-second wait is enough to show that, after cancelling, the report is no longer
		// offered.
		assertFalse(host.await("Fehlerbericht", 1));
		crash();
		host.restart();
		host.await("Fehlerbericht", 2);
		host.tap("OK");
		// The app starts a chooser, and the mail itself travels inside it as its EXTRA_INTENT.
		Intent mail = host.otherApp().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: Testabsturz"));
		// Back leaves the mail app, and the restart after it checks that the report was used up.
		host.back();
		host.restart();
		assertFalse(host.await("Fehlerbericht", 1));
	}

	@Test
	public void infomail() {
		start(VerlagActivity.class);
		host.menu("infomail");
		Intent mail = host.otherApp().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Infomail", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: de.galvaza.android.rp"));
	}

	/** An exception no one catches, in a thread of the app. */
	private static void crash() throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("Testabsturz");
			}
		});
		t.start();
		// Joining waits until the thread has died, so the uncaught exception has been handled
		// before the test restarts the app.
		t.join();
	}
}
