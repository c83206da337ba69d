/*
 * STAND-IN gate script, not part of the server: sends through the stand-in web gateway
 * (stubs/standin/StandIn.java). The build compiles it; `dserver.Service -update` downloads it
 * through the stand-in into the run folder's scripts/.
 */
package scripts;

import java.util.ArrayList;
import java.util.List;

import HTTPClient.NVPair;

import dserver.AbstractGate;
import dserver.GateResults;
import dserver.HTTPResults;

public class WebSms extends AbstractGate {

	public WebSms() {
		prefixes = new String[] { "600", "601", "602" };
		msgSizes = new int[] { 160 };
		msgTime = 2;
		info = "Web brána operátora Alfa";
		version = 1.0;
	}

	protected void send(int messageID, GateResults gr) {
		ResultMap results = new ResultMap(this);
		results.put("Zpráva odeslána", GateResults.OK);
		results.put("neplatné číslo", GateResults.WRONG_NUM);
		results.put("formulář vypršel", GateResults.UNEXPECTED);
		if (sender.getPage(scriptPar.get("form")) != HTTPResults.OK) {
			gr.setResult(GateResults.CANNOT_DELIVER);
			return;
		}
		List data = new ArrayList();
		data.add(new NVPair("login", scriptPar.get("login")));
		data.add(new NVPair("prefix", phone.getPrefix()));
		data.add(new NVPair("number", phone.getPhonePart()));
		data.add(new NVPair("text", getMessage()));
		if (sender.postPage(scriptPar.get("send"), data) != HTTPResults.OK) {
			gr.setResult(GateResults.CANNOT_DELIVER);
			return;
		}
		String page = sender.getTextResult();
		gr.setResult(results.handleResult(page));
		gr.setCredit(findTextBetween(page, "Kredit: ", " Kč", 30), true);
	}
}
