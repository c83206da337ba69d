/*
 * Starts the whole service inside this JVM on a fresh run folder copy and feeds its SMTP server
 * mail, first through SmtpProtocol and then as raw lower-case commands, checking the queue row
 * each recipient becomes. The highest row ID taken before sending marks which rows a test added.
 */
package dserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailTest {

	@BeforeClass
	public static void start() throws Exception {
		TestRun.copy();
		Service.Start(new String[0]);
		TestRun.await("SMTP server", () -> TestRun.log().contains("SMTP server spuštěn na portu 25."));
	}

	/** "PHONE:MSG" of the rows after the given ID. */
	private static List rowsAfter(int id) throws Exception {
		List rows = new ArrayList();
		try (Connection c = TestRun.db();
				PreparedStatement ps = c.prepareStatement("SELECT ID, PHONE, MSG FROM queue WHERE ID > ? ORDER BY ID")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rows.add(rs.getString(2) + ":" + rs.getString(3));
			}
		}
		return rows;
	}

	@Test
	public void smtpProtocolMailIsQueuedAndItsUnroutableNumberDoesNotStopTheQueue() throws Exception {
		int last = TestRun.lastId();
		SmtpProtocol protocol = new SmtpProtocol();
		protocol.connect("localhost");
		protocol.meet("localhost");
		protocol.sendMessage("support@mail.example", "user@mail.example", "testingMail", "zkušební zpráva");
		protocol.disconnect();
		TestRun.await("řádek z mailu", () -> rowsAfter(last).size() == 1);
		assertEquals(Arrays.asList("user:zkušební zpráva"), rowsAfter(last));
		assertTrue(TestRun.log().contains("HELO localhost"));
		// Row last + 1 is the mail's row; its phone "user" matches no prefix, so it ends as
		// WRONG_SCRIPT, and a row inserted afterwards must still be processed to the same status.
		TestRun.await("STATUS 603", () -> TestRun.status(last + 1) == GateResults.WRONG_SCRIPT);
		int next = TestRun.insert("420604123456", "Po chybě", "", null);
		TestRun.await("další STATUS 603", () -> TestRun.status(next) == GateResults.WRONG_SCRIPT);
	}

	@Test
	public void aLowerCaseMailToTwoRecipientsQueuesOneRowEach() throws Exception {
		int last = TestRun.lastId();
		try (Socket client = new Socket("localhost", 25)) {
			OutputStream out = client.getOutputStream();
			out.write(("helo localhost\r\nmail FROM:<a@mail.example>\r\n"
					+ "rcpt TO:<420603123456@sms.example>\r\nrcpt TO:<420601234567@sms.example>\r\n"
					+ "data\r\nSubject: x\r\n\r\nTělo mailu\r\n.\r\nquit\r\n").getBytes("UTF-8"));
			InputStream in = client.getInputStream();
			// Reads until the server closes the connection after quit, so the whole session has
			// been handled before the table is polled.
			while (in.read() != -1) {
			}
		}
		TestRun.await("2 řádky", () -> rowsAfter(last).size() == 2);
		// Each RCPT gives its own row, in command order, with the address's local part as PHONE
		// and only the body, not the subject, as MSG.
		assertEquals(Arrays.asList("420603123456:Tělo mailu", "420601234567:Tělo mailu"), rowsAfter(last));
	}
}
