/*
 * Exercises the gate helpers and HTTPSender against the StandIn server, started from a fresh run
 * folder copy whose setup.ini names it as proxy. Probe is a minimal gate whose send only records
 * the flash parameter, so sendMessage can be checked without any network. The HTTP tests rely on
 * StandIn's /send, which accepts a post only with a token handed out on a /sms page.
 */
package dserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import HTTPClient.NVPair;
import standin.StandIn;

public class GateApiTest {

	static class Probe extends AbstractGate {
		String flash;

		Probe() {
			prefixes = new String[] { "601" };
			msgSizes = new int[] { 6, 4 };
		}

		protected void send(int messageID, GateResults gr) {
			flash = getSmsParam("flash");
			gr.setResult(GateResults.OK);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start(TestRun.copy() + Setup.INI_FILENAME);
		Service.initialize();
	}

	@Test
	public void postPageCarriesBackTheHiddenInputsOfThePreviousPage() {
		HTTPSender sender = new HTTPSender();
		List data = Arrays.asList(new NVPair("prefix", "601"), new NVPair("number", "234567"), new NVPair("text", "Ahoj"));
		// The first post carries no token, as no form page has been fetched yet, so StandIn
		// answers with its expired-form page; after /sms is fetched, the same data list must
		// succeed, which only works if postPage adds that page's hidden token input.
		assertEquals(HTTPResults.OK, sender.postPage("http://sms.example/send", data));
		assertTrue(sender.getTextResult().contains("formulář vypršel"));
		assertEquals(HTTPResults.OK, sender.getPage("http://sms.example/sms"));
		assertEquals(HTTPResults.OK, sender.postPage("http://sms.example/send", data));
		assertTrue(sender.getTextResult().contains("Zpráva odeslána"));
	}

	/** sms.example is no machine: only the proxy of setup.ini reaches it, with its Basic credentials. */
	@Test
	public void postXmlGoesThroughTheProxy() {
		HTTPSender sender = new HTTPSender();
		assertEquals(HTTPResults.OK, sender.postXML("http://sms.example/xml",
				"<sms><prefix>601</prefix><number>234567</number><text>XML</text></sms>"));
		assertTrue(sender.getTextResult().contains("Zpráva odeslána"));
		assertTrue(StandIn.received.contains("601234567:XML"));
	}

	@Test
	public void gateHelpersFollowTheirRules() {
		Probe gate = new Probe();
		// Only the national part of the number is kept: "+420 601 234 567" gives prefix 601 and
		// phone part 234567, and the flash value "ANO" is expected back in lower case.
		GateResults gr = gate.sendMessage("Ahoj svete!", "+420 601 234 567", "<sms flash=\"ANO\"/>");
		assertTrue(gr.isOK());
		assertEquals("ano", gate.flash);
		assertEquals("Ahoj svete", gate.getMessage());
		assertEquals("601", gate.phone.getPrefix());
		assertEquals("234567", gate.phone.getPhonePart());
		// With a null parameter string, flash is expected to read as an empty string rather than
		// null.
		gate.sendMessage("Ahoj", "420601234567", null);
		assertEquals("", gate.flash);

		assertEquals("12,50", gate.findTextBetween("Kredit: 12,50 Kč", "Kredit: ", " Kč", 30));
		assertEquals("12,50", gate.findTextBetween("Kredit: 12,50 Kč", "Kredit: ", " ", 30));
		// A missing end marker is expected to give the rest of the input after the start marker; a
		// missing start marker gives an empty string.
		assertEquals("2", gate.findTextBetween("a=1;b=2", "b=", "EOF", 10));
		assertEquals("", gate.findTextBetween("a=1", "b=", "EOF", 10));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", gate.getMD5("abc"));

		AbstractGate.ResultMap results = new AbstractGate.ResultMap(gate);
		results.put("odeslána", GateResults.OK);
		assertEquals(GateResults.OK, results.handleResult("Zpráva odeslána."));
		assertEquals(GateResults.UNKNOWN_ERROR, results.handleResult("Nevím."));

		gr.setCredit("12,50", true);
		assertEquals(12.5, gr.getCredit(), 0);
	}
}
