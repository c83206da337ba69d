package dserver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

class SmtpProtocol {
	private static final int smtpPort = 25; //protocol port is standardized
	private BufferedReader in; // input stream from host
	private DataOutputStream out; // output stream to host
	private String lastline; // last line read from host
	private Socket s; // the socket connecting us with the host

	public SmtpProtocol() { // constructor
	} // no body required

	// Connect to the host named smtpHost
	public void connect(String smtpHost) throws Exception { // connection failed
		try {
			s = new Socket(smtpHost, smtpPort); // connect to host
			in = new BufferedReader(new InputStreamReader(
					s.getInputStream())); // input reader
			out = new DataOutputStream(s.getOutputStream()); // output stream
		}
		// Catch I/O exceptions
		catch (IOException e) {
			throw new Exception("SmtpProtocol.Connect: IO exception trying to "
					+ "connect to port " + smtpPort + " on host " + smtpHost);
		}
	}

	// Disconnect from the host
	// by sending a QUIT request
	public void disconnect() throws Exception {
		try {
			out.writeBytes("QUIT\r\n");
			try {
				expect("221", "SmtpStream.Protocol.disconnect: QUIT");
			} finally {
				in.close();
				out.close();
				s.close();
			}
		} catch (IOException e) {
			throw new Exception("SmtpProtocol.disconnect: IO exception");
		}
	}

	// Verify that the last line read from the
	// host begins with the specified string;
	// throw an exception if not and report
	// where the program is
	private void expect(String expected, String msg) throws Exception {
		lastline = in.readLine();
		if (!lastline.startsWith(expected))
			throw new Exception(msg + ": " + lastline);
		while (lastline.startsWith(expected + "-"))
			lastline = in.readLine();
		System.out.println(lastline);
	}

	// Send HELO
	public void meet(String helohost) throws Exception {
		expect("220", "SmtpProtokol.meet: Error when greeting");
		out.writeBytes("HELO " + helohost + "\r\n");
		expect("250", "SmtpProtocol.meet: Eroor sending HELO");
	}

	// Send an actual message
	public void sendMessage(String sender, String recipient, String subject,
			String message) throws Exception {
		try {
			// Specify the sender
			out.writeBytes("MAIL FROM: <" + sender + ">\r\n");
			expect("250", "SmtpProtocol.sendMessage: MAIL FROM");

			// Specify the recipient
			out.writeBytes("RCPT TO: <" + recipient + ">\r\n");
			expect("250", "SmtpProtocol.sendMessage: RCPT TO");

			// Send the message
			out.writeBytes("DATA\r\n");
			expect("354", "SmtpProtocol.sendMessage: DATA");

			// Header lines of the message
			out.writeBytes("To: <" + recipient + ">\r\n");
			out.writeBytes("From: <" + sender + ">\r\n");
			out.write(("Subject:" + subject + "\r\n\r\n").getBytes());

			// Output the message itself, a line starting with a period gets one more
			if (message.startsWith(".")) message = "." + message;
			out.write(message.replace("\n.", "\n..").getBytes());

			// Send end-of-message: CR LF . CR LF
			out.writeBytes("\r\n.\r\n");
			// Expect a result code
			expect("250", "SmtpProtocol.sendMessage: EOM");
		}
		// Catch I/O exceptions
		catch (IOException e) {
			System.out.println(e.getMessage());
			throw new Exception("SmtpProtocol.SendMessage: IO exception");
		}

	}
}
