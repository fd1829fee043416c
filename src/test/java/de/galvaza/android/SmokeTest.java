package de.galvaza.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void resources() {
		String url = RuntimeEnvironment.getApplication().getString(R.string.url);
		System.out.println("URL=" + url + " pkg=" + RuntimeEnvironment.getApplication().getPackageName());
		assertTrue(url.startsWith("http://127.0.0.1"));
	}
}
