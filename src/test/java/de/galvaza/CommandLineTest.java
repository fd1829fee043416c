/*
 * Runs three classes' main methods in a separate JVM and checks what they print. One gateway,
 * started on Gateway.PORT with AppTest.CONTENT, serves all the tests of the class.
 */
package de.galvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gateway.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line entry points J1-J3, run as the README runs them, on a plain JVM. */
public class CommandLineTest {

	/**
	 * Shared by all tests: it is started once before the first test and stopped after the last.
	 */
	private static Gateway gateway;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = Gateway.start(Gateway.PORT, AppTest.CONTENT);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	private static String run(String... args) throws Exception {
		// The child's class path is the JVM classes, then the app classes, then the dependency
		// path read from target/classpath.txt and trimmed of its line end.
		String cp = "target/jvm-classes:target/classes:" + new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		// The child runs on the same Java installation as the tests, and the JDK's hosts-file
		// property makes it resolve host names through stubs/hosts.
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djdk.net.hosts.file=stubs/hosts", "-cp", cp));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged into standard output, so a single stream carries everything the
		// child prints.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// The output is read to its end before waiting, so the child cannot block on a full pipe.
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		// A nonzero exit code fails the test; the output is returned only after a clean exit.
		assertEquals(0, p.waitFor());
		return out.toString("UTF-8");
	}

	@Test
	public void testPrintsTheGatewaysAnswers() throws Exception {
		String out = run("de.galvaza.Test");
		// The whole output is the failure message, so a failing check shows what the child
		// printed.
		assertTrue(out, out.contains("getUsers\n<table><user"));
		assertTrue(out, out.contains("anna"));
		assertTrue(out, out.contains("getRights"));
		assertTrue(out, out.contains("dprelease.datetime"));
		assertTrue(out, out.contains("publisher.bid=\"20\""));
	}

	@Test
	public void loaderPrintsTheFirstEditionsIndexPage() throws Exception {
		String out = run("de.galvaza.android.digipaper.util.Loader");
		assertTrue(out, out.contains("<html"));
		assertTrue(out, out.contains("Rheintaler Zeitung"));
	}

	@Test
	public void editionParserPrintsTheFirstPage() throws Exception {
		String out = run("de.galvaza.android.digipaper.util.EPaperSAXTotalParser",
				"stubs/gateway/content/editions/digipaper_rz_20141027/digiPaper.xml");
		assertTrue(out, out.startsWith("Seite 1 (Titelseite): seite_1.pdf, 2 Elemente"));
	}
}
