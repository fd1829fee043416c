package de.galvaza;

import android.content.Intent;
import android.view.KeyEvent;

import de.galvaza.android.Activity.BillingVerlagActivity;
import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.stubs.BillingStandIn;
import gateway.Gateway;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the gateway replacement, then the app in its host (Robolectric) from its
 * launcher activity, lets it load, saves a screenshot under target/ and prints the screen's texts.
 * Not part of the test run; README: mvn -q test -Dtest=AppStart [-Dapp=billing] [-Doffline | -Dnogateway]
 * [-Dsteps="tap:TEXT;menu:ID;type:ID=TEXT;key:ENTER;back;restart;wait:SECONDS;touch:X,Y;
 * swipe:left|right;pinch:FACTOR"] - each step as a user does it, each followed by a screenshot
 * target/start-N.png and the texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		Gateway gateway = System.getProperty("offline") == null && System.getProperty("nogateway") == null
				? Gateway.start(Gateway.PORT, new File("stubs/gateway/content")) : null;
		try {
			Host host = new Host();
			if (System.getProperty("offline") != null)
				host.offline();
			BillingStandIn.register(host.app());
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			if ("billing".equals(System.getProperty("app")))
				host.launch(BillingVerlagActivity.class, intent);
			else
				host.launch(VerlagActivity.class, intent);
			host.settle(5);
			show(host, 0);
			String steps = System.getProperty("steps", "");
			int n = 0;
			for (String step : steps.split(";")) {
				step = step.trim();
				if (step.length() == 0)
					continue;
				Host.out.println("=== " + step);
				String arg = step.indexOf(':') > 0 ? step.substring(step.indexOf(':') + 1) : "";
				if (step.startsWith("tap:"))
					host.tap(arg);
				else if (step.startsWith("menu:"))
					host.menu(arg);
				else if (step.startsWith("type:"))
					host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				else if (step.startsWith("swipe:"))
					host.swipe(arg.equals("left"));
				else if (step.equals("back"))
					host.back();
				else if (step.equals("restart"))
					host.restart();
				else if (step.startsWith("key:"))
					host.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg));
				else if (step.startsWith("touch:"))
					host.touch(Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1]));
				else if (step.startsWith("pinch:"))
					host.pinch(Float.parseFloat(arg));
				else if (step.startsWith("wait:"))
					host.settle(Double.parseDouble(arg));
				show(host, ++n);
			}
		} finally {
			if (gateway != null)
				gateway.stop();
		}
	}

	private static void show(Host host, int n) throws Exception {
		Host.out.println("=== screen " + n + " (" + host.top().getClass().getSimpleName() + ", "
				+ host.screenshot("start-" + n) + ")");
		Host.out.println(host.texts());
	}
}
