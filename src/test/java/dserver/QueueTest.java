/*
 * Drives MsgAdmin's selection by hand against the StandIn gateway, after the WebSms gate has been
 * downloaded through the update list, and checks how rows are sent, routed, failed and split.
 * Statuses are read back through TestRun, where -1 means the row was deleted.
 */
package dserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

public class QueueTest {

	static MsgAdmin queue;

	@BeforeClass
	public static void start() throws Exception {
		StandIn.start(TestRun.copy() + Setup.INI_FILENAME);
		Service.initialize();
		new Update(Setup.UPDATE_INTERVAL).updateScripts();
		queue = new MsgAdmin();
	}

	/** Runs the selection as MsgAdmin's timer does, until done. */
	static void dispatch(String what, Callable<Boolean> done) throws Exception {
		// await calls this every half second, so one selection pass runs per poll until the
		// condition holds or 30 seconds pass.
		TestRun.await(what, () -> {
			((Runnable) queue.selTask).run();
			return done.call();
		});
	}

	@Test
	public void rowsAreSentThroughTheGateAndPutBackWhileItIsBusy() throws Exception {
		int byScript = TestRun.insert("420601234567", "Ahoj", "WebSms", null);
		// No script is named here, so this row is routed by its 600 prefix; the log line asserted
		// below shows it had to wait while the gate was busy with the first row.
		int byPrefix = TestRun.insert("+420 600 111 222", "Podle prefixu", "", null);
		dispatch("odeslání", () -> StandIn.received.contains("601234567:Ahoj")
				&& StandIn.received.contains("600111222:Podle prefixu"));
		assertEquals(1, TestRun.status(byScript));
		assertEquals(1, TestRun.status(byPrefix));
		String log = TestRun.log();
		assertTrue(log.contains("Musí se čekat až se uvolní odesílání u cisla...+420 600 111 222"));
		assertTrue(log.contains("Zbývající kredit je: "));
	}

	@Test
	public void aGateFailureIsStoredByErrorSql() throws Exception {
		int id = TestRun.insert("420777123456", "Cizí síť", "WebSms", null);
		dispatch("STATUS 601", () -> TestRun.status(id) == GateResults.WRONG_NUM);
		int tooShort = TestRun.insert("12345", "Krátké číslo", "WebSms", null);
		dispatch("STATUS 699", () -> TestRun.status(tooShort) == GateResults.OTHER_ERROR);
	}

	/** Db finds no columns of QUEUE, PostgreSQL keeps it as queue: the split fails once. */
	@Test
	public void aLongMessageThatCannotBeSplitIsStoredAsFailed() throws Exception {
		String select = IniValues.selSql;
		IniValues.selSql = select.replace("queue", "QUEUE");
		MsgAdmin upperCase;
		try {
			upperCase = new MsgAdmin();
		} finally {
			// selSql is restored before the run, so the test relies on MsgAdmin reading it in its
			// constructor, and on later MsgAdmin instances seeing the original.
			IniValues.selSql = select;
		}
		// 30 copies of a 14-character phrase make 420 characters, long enough that a split is
		// needed.
		int id = TestRun.insert("420602333444", "Dlouhá zpráva ".repeat(30), "WebSms", null);
		((Runnable) upperCase.selTask).run();
		assertEquals(GateResults.OTHER_ERROR, TestRun.status(id));
	}

	@Test
	public void aLongMessageIsSplitIntoNumberedRowsSentInOrder() throws Exception {
		String text = "";
		// 40 blocks of 10 characters make 400, which the assertions below expect as 156 + 156 + 88
		// characters, each behind a 4-character "n/3:" counter, so the first two parts are exactly
		// 160 long.
		for (int i = 0; i < 40; i++) {
			text += "abcdefghi" + i % 10;
		}
		int id = TestRun.insert("420602333444", text, "WebSms", "<sms flash=\"1\"/>");
		dispatch("3 díly", () -> sentTo("602333444").size() == 3);
		// The split row is deleted; its parts are new rows with higher IDs that keep its script
		// and parameter.
		assertEquals(-1, TestRun.status(id));
		List parts = new ArrayList();
		try (Connection c = TestRun.db(); PreparedStatement ps = c.prepareStatement(
				"SELECT MSG, SCRIPT, PARAM, STATUS FROM queue WHERE ID > ? AND PHONE = '420602333444' ORDER BY ID")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				parts.add(rs.getString(1));
				assertEquals("WebSms", rs.getString(2));
				assertEquals("<sms flash=\"1\"/>", rs.getString(3));
				assertEquals(1, rs.getInt(4));
			}
		}
		assertEquals(3, parts.size());
		assertEquals("1/3:" + text.substring(0, 156), parts.get(0));
		assertEquals("2/3:" + text.substring(156, 312), parts.get(1));
		assertEquals("3/3:" + text.substring(312), parts.get(2));
		assertEquals(parts, sentTo("602333444"));
	}

	private static List sentTo(String phone) {
		List texts = new ArrayList();
		// Copies the synchronized list first, since iterating it directly while the gateway thread
		// appends could throw ConcurrentModificationException.
		for (Object sms : new ArrayList(StandIn.received)) {
			if (((String) sms).startsWith(phone + ":")) {
				texts.add(((String) sms).substring(phone.length() + 1));
			}
		}
		return texts;
	}
}
