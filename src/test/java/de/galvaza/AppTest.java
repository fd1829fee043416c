package de.galvaza;

import de.galvaza.stubs.BillingStandIn;
import gateway.Gateway;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the tests that run the app in its host, as the start does: the gateway replacement on
 * the app's port with the sample content, the device on WLAN, the store's billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public abstract class AppTest {

	public static final File CONTENT = new File("stubs/gateway/content");

	protected Gateway gateway;
	protected Host host;
	protected BillingStandIn store;

	@Before
	public void startHost() throws Exception {
		gateway = Gateway.start(Gateway.PORT, content());
		host = new Host();
		store = BillingStandIn.register(host.app());
	}

	/** The gateway's content folder; a test may hand out its own copy. */
	protected File content() throws Exception {
		return CONTENT;
	}

	@After
	public void stopGateway() {
		if (gateway != null)
			gateway.stop();
	}
}
