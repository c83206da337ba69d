/*
 * Checks Update.updateScripts against the update list served by StandIn: a fresh copy has no
 * WebSms gate, so the first call downloads one, while an unreachable proxy makes it return -1.
 */
package dserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import HTTPClient.HTTPConnection;
import standin.StandIn;

public class UpdateTest {

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start(TestRun.copy() + Setup.INI_FILENAME);
		Service.initialize();
	}

	@Test
	public void missingAndOlderScriptsAreDownloadedAndLoaded() throws Exception {
		File script = new File(Setup.appDir + Constants.GATES_DIR, "WebSms.class");
		Update update = new Update(Setup.UPDATE_INTERVAL);
		assertNull(Gates.getItem("WebSms"));
		assertEquals(1, update.updateScripts());
		assertTrue(script.isFile());
		assertEquals(1.0, Gates.getItem("WebSms").getVersion(), 0);

		assertEquals(0, update.updateScripts());

		// Lowering the loaded version below the listed 1.0 and deleting the file make the gate
		// count as outdated again.
		Gates.getItem("WebSms").version = 0.5;
		script.delete();
		assertEquals(1, update.updateScripts());
		assertTrue(script.isFile());
		assertEquals(1.0, Gates.getItem("WebSms").getVersion(), 0);

		assertEquals(0, update.updateScripts(true));
		// With true the call returns 0 and the work runs on updt; joining it lets that run finish
		// before the next call.
		update.updt.join();
		assertEquals(0, update.updateScripts(true));
		update.updt.join();
	}

	@Test
	public void anUnreachableListFails() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HTTPConnection.setProxyServer("localhost", closed.getLocalPort());
		try {
			assertEquals(-1, new Update(Setup.UPDATE_INTERVAL).updateScripts());
		} finally {
			// Expected to restore the proxy of setup.ini for the tests that follow.
			IniValues.initialize();
		}
		assertTrue(TestRun.log().contains("Cannot download update file"));
	}
}
