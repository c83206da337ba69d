/*
 * Runs a small SMTP receiver on a background thread that serves one client at a time and turns
 * each received mail into queued messages. start launches ServerThread, which calls internalRun to
 * accept connections. For each connection, getMail walks the HELO, MAIL, RCPT, DATA, QUIT states
 * and returns a transcript of the MAIL, RCPT and DATA lines plus the body. convertToSMS then
 * reparses that transcript and passes each recipient with the body text to MsgAdmin.insertMsg.
 * getMail and writeLine share the per-client streams in the in and out fields, and stop ends the
 * accept loop by closing the listening socket.
 */
package dserver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SMTPServer {

	// States
	private static final int HELO = 1;
	private static final int MAIL = 2;
	private static final int RCPT = 3;
	private static final int DATA = 4;
	private static final int END_DATA = 5;
	private static final int QUIT = 6;
	private static final int FINISHED = 9;

	// The local host name
	private String hostName;

	// The streams
	private BufferedReader in;
	private DataOutputStream out;

	private ServerSocket server;
	private int port;
	private boolean finished = false;
	
	private MsgAdmin msgAdmin;

	public SMTPServer(int port, MsgAdmin msgAdmin) {
		this.port = port;
		this.msgAdmin = msgAdmin;
	}

	private void addToQueue(ArrayList recipients, String emailText) {
		for (int i = 0; i < recipients.size(); i++) {
			msgAdmin.insertMsg((String) recipients.get(i), emailText, "");
		}

	}

	/**
	 * Case-insensitive prefix test: "helo host" matches "HELO", while "HEL" is shorter than the
	 * command and never matches.
	 */
	private boolean commandIs(String s, String line) {
		int n = s.length();
		if (line.length() >= n && s.equalsIgnoreCase(line.substring(0, n)))
			return true;
		else
			return false;
	}

	private void convertToSMS(String email) {
		BufferedReader emailStream = new BufferedReader(new StringReader(email));
		ArrayList recipients = new ArrayList();
		StringBuffer emailText = new StringBuffer();
		boolean inData = false;
		boolean inText = false;

		try {
			for (String s; (s = emailStream.readLine()) != null;) {
				if (!inData && commandIs("RCPT TO:", s)) {
					// The recipient is the text between '<' and the first '@', so "RCPT
					// TO:<user1@host>" yields "user1"; a line with no '<' before the '@' adds
					// nothing.
					int spos = s.indexOf("<");
					int epos = s.indexOf("@");
					if (spos < epos && spos > -1)
						recipients.add(s.substring(spos + 1, epos));
				}
				if (commandIs("DATA", s)) {
					
					inData = true;
				}
				// Body text starts only after the first empty line following DATA, so header lines
				// are skipped and each later line is kept with a trailing newline.
				if (inData) {
					if (inText)
						emailText.append(s + "\n");
					if (s.equals(""))
						inText = true;
				}
			}

			// The final newline is cut off, so body lines "Hi" and "Bye" become "Hi\nBye"; a mail
			// with no recipient or no body text queues nothing.
			if (recipients.size()>0 && emailText.length()>0)  addToQueue(recipients, emailText.substring(0, emailText.length() - 1));
		} catch (IOException ex) {
			Logger.addLog(ex);
		}
	}

	
	private boolean endOfData(String s) {
		if (s.equals(".")) {
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Returns an empty string if a read fails or the stream ends during the body, so internalRun
	 * queues nothing. A stream end in any other state finishes with whatever was collected.
	 */
	private String getMail() throws IOException {
		StringBuffer result = new StringBuffer(100);
		String line = "";
		int state = HELO;

		writeLine("220 " + hostName + " JServer SMTP Server Ready");
		do {
			line = "";
			try {
				line = in.readLine();
				if (line == null) {
					if (state == END_DATA) return (""); // mail nebyl dokoncen
					state = FINISHED;
				}
			} catch (IOException e) {

				Logger.addLog(e);
				return ("");
			}

			switch (state) {
			case HELO:
				if (commandIs("HELO", line)) {
					writeLine("250 Hello");
					Logger.addDebugLog(line);
					state = MAIL;
				} else {
					writeLine("500 ERROR");
					Logger.addDebugLog(line);
				}
				break;
			case MAIL:
				if (commandIs("MAIL", line)) {
					writeLine("250 OK");
					Logger.addDebugLog(line);
					result.append(line + "\n");
					state = RCPT;
				} else {
					writeLine("500 ERROR");
					Logger.addDebugLog(line);
				}
				break;
			case RCPT:
				if (commandIs("RCPT", line)) {
					writeLine("250 OK");
					Logger.addDebugLog(line);
					result.append(line + "\n");
					state = RCPT;
					break;
				} else if (commandIs("DATA", line)) {
					state = DATA;
				} else {
					writeLine("500 ERROR");
					Logger.addDebugLog(line);
					break;
				}
			case DATA:
				if (commandIs("DATA", line)) {
					writeLine("354 Start mail input; end with <CRLF>.<CRLF>");
					Logger.addDebugLog(line);
					result.append(line + "\n");
					state = END_DATA;
				} else {
					writeLine("500 ERROR");
					Logger.addDebugLog(line);
				}
				break;
			case END_DATA:
				if (endOfData(line)) {
					writeLine("250 OK");
					Logger.addDebugLog("Konec emailu.");
					state = QUIT;
				} else {
					// undo dot-stuffing
					line = stripFirstPeriod(line);
					result.append(line + "\n");
					Logger.addDebugLog(line);
				}
				break;
			case QUIT:
				if (commandIs("QUIT", line)) {
					writeLine("221 " + hostName + " Service closing transmission channel");
					Logger.addDebugLog(line);
					state = FINISHED;
				} else {
					writeLine("500 ERROR");
					Logger.addDebugLog(line);

				}
				break;
			}
		} while (state != FINISHED);
		return result.toString();
	}

	/**
	 * Serves connections one after another on the server thread. stop closes the socket so accept
	 * throws, and the finished flag keeps that expected IOException out of the log.
	 */
	private synchronized void internalRun() {
		try {
			this.server = new ServerSocket(port);
			hostName = InetAddress.getLocalHost().getHostName();
			Logger.addLog("SMTP server spuštěn na portu " + port + ".");

			while (!finished) {
				Socket client = server.accept();
				String destName = client.getInetAddress().getHostName();
				int destPort = client.getPort();
				Logger.addDebugLog("Připojen klient " + destName + " na portu " + destPort + ".");

				out = new DataOutputStream(client.getOutputStream());
				in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String mailText = getMail();
				if (mailText.length() > 0) {
					Logger.addLog("Přijatý nový email, přidávám sms zprávu do fronty.");
					convertToSMS(mailText);
				} 
				in.close();
				out.close();
				client.close();
			}
		} catch (UnknownHostException e) {

			Logger.addLog(e);
		} catch (IOException e) {
			if (!finished) {
				Logger.addLog(e);
			}
		}
		Logger.addLog("SMTP server ukončen.");
	}

	public void start() {
		new ServerThread(this).start();
	}

	public void stop() throws IOException {
		ServerSocket temp = this.server;
		this.server = null;
		finished = true;
		if (temp != null) temp.close();
	}

	/**
	 * Removes one leading period only, so a stuffed "..x" line goes back to ".x".
	 */
	private String stripFirstPeriod(String s) {
		if (s.length() > 0) {
			try {
				if (s.charAt(0) == '.') {
					s = s.substring(1);
				}
			} catch (Exception e) {
				Logger.addLog(e);
			}
		}
		return (s);
	}

	/**
	 * Write errors are logged rather than thrown, so the session loop keeps reading even when the
	 * client is gone.
	 */
	private void writeLine(String line) {
		try {
			out.writeBytes(line + "\n");
		} catch (IOException e) {

			Logger.addLog(e);
		}
	}

	public static class ServerThread extends Thread {
		private final SMTPServer smtpServer;

		public ServerThread(SMTPServer smtpServer) {
			this.smtpServer = smtpServer;
		}

		public void run() {
			smtpServer.internalRun();
		}
	}

}
