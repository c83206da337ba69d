/*
 * Runs the server as a separate JVM in a fresh run folder copy to check routing to a missing gate
 * and the shutdown log, and calls Operators' prefix lookup directly.
 */
package dserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class ServiceTest {

	@Test
	public void serverStartsRoutesAnUnknownGateTo603AndStopsOnSigterm() throws Exception {
		String dir = TestRun.copy();
		// Loads the JDBC settings that TestRun.insert and status need in this test process.
		IniValues.initialize();
		File screen = new File(dir, "screen.txt");
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
				"-cp", System.getProperty("java.class.path"), "dserver.Service").directory(new File(dir))
				.redirectErrorStream(true).redirectOutput(screen).start();
		try {
			TestRun.await("JServer spuštěn", () -> TestRun.log().contains("JServer spuštěn..."));
			int id = TestRun.insert("420603123456", "Ahoj", "", null);
			// The copy holds no downloaded gates, so the 603 prefix leads to BetaSms, which is not
			// found, and the row gets WRONG_SCRIPT.
			TestRun.await("STATUS 603", () -> TestRun.status(id) == GateResults.WRONG_SCRIPT);
			assertTrue(TestRun.log().contains("Skript BetaSms nebyl nalezen."));
		} finally {
			// waitFor ensures the child has exited, and so has written its shutdown line, before
			// the log is read below.
			server.destroy();
			server.waitFor();
		}
		assertTrue(TestRun.log().contains("JServer ukončen."));
		assertTrue(new String(Files.readAllBytes(screen.toPath()), "UTF-8").contains("JServer spuštěn..."));
	}

	@Test
	public void operatorsGiveTheScriptOfThePrefix() throws Exception {
		TestRun.copy();
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Operators.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("WebSms", printed.toString("UTF-8").trim());
		assertEquals("BetaSms", Operators.getScript("beta"));
		// The leading 00420 and the spaces are expected to be ignored, leaving prefix 604.
		assertEquals("BetaSms", Operators.getScriptByPhone("00420 604 123 456"));
		// no prefix matches, whatever the length
		assertEquals("", Operators.getScriptByPhone("user"));
		assertEquals("", Operators.getScriptByPhone("420777123456"));
	}
}
