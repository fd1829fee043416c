package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.galvaza.android.Activity.BillingVerlagActivity;
import de.galvaza.android.digipaper.util.Globals;
import de.galvaza.stubs.BillingStandIn;

import java.io.File;

import org.junit.Test;

/** J11: the billing build's start in kiosk mode, the purchase flow, an owned edition. */
public class BillingTest extends AppTest {

	/** The sample content and an older paid edition of the Rheintaler Zeitung. */
	@Override
	protected File content() throws Exception {
		return contentWith("digipaper_rz_20141020", "lid=5003\noid=100\ndatum=2014-10-20\nticket=rz_20141020\n");
	}

	/** Kiosk lists all publishers and publications; a paid edition goes to the store, which ends unpaid; so does the next. */
	@Test
	public void purchaseEndsUnpaid() {
		start(BillingVerlagActivity.class);
		assertTrue(host.texts().contains("Hohenfelder"));
		host.tap("Verlag");
		assertTrue(host.shows("Rheintaler Zeitung") && host.shows("Rheintaler Wochenspiegel"));
		host.tap("Rheintaler Zeitung");
		host.tap("Ausgabe");
		Intent buy = host.otherApp();
		assertEquals("rz_20141028", buy.getStringExtra("sku"));
		BillingStandIn.cancelPurchase(host.top());
		host.settle(1);
		assertEquals(BillingVerlagActivity.class, host.top().getClass());
		assertNull(reader());
		// a second purchase goes to the store with its own edition
		host.tap("Verlag");
		host.tap("Rheintaler Zeitung");
		host.tap("Mo. 20.10");
		assertEquals("rz_20141020", host.otherApp().getStringExtra("sku"));
	}

	/** An edition bought before (the test's own record of it) opens without the store. */
	@Test
	public void ownedEditionOpens() {
		start(BillingVerlagActivity.class).getPreferences(0).edit()
				.putString("Billing", Globals.getCrypt().encrypt("5002")).commit();
		host.tap("Verlag");
		host.tap("Rheintaler Zeitung");
		assertTrue(host.shows("Gekauft"));
		host.tap("Ausgabe");
		assertTrue(readerEdition().contains("digipaper_rz_20141028"));
	}
}
