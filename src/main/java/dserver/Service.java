/*
 * Starts and stops the whole service. Start initializes configuration and helpers, launches the
 * message administrator, optionally starts the SMTP server on port 25, and schedules periodic
 * updates. It then registers a shutdown hook that calls Stop.
 */
package dserver;

import java.io.IOException;

public class Service {

	static boolean running = false;
	private static MsgAdmin msgAdmin;
	private static SMTPServer smtpServer;

	public static void Start(String args[]) {
		initialize();

		msgAdmin = new MsgAdmin();
		smtpServer = new SMTPServer(25, msgAdmin);

		msgAdmin.start();
		if (Setup.runSMTPServer) smtpServer.start();
		Update update = new Update(Setup.UPDATE_INTERVAL);

		// With -update as the first argument, scripts are updated at once on this thread before
		// startup finishes.
		if (args.length > 0 && args[0].equalsIgnoreCase("-update")) {
			update.updateScripts();
		}

		ShutdownHook shutdownHook = new ShutdownHook();
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		running = true;
		Logger.addLog("JServer spuštěn...");

	}

	public static void Stop(String[] args) {
		Logger.addLog("Ukončuji JServer...");
		Gates.requestStop = true;
		int poc = 0;
		// Waits while gates are sending, polling once per second for at most 15 polls.
		while (Gates.isSending() && poc++ < 15) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			;
		}
		msgAdmin.stop();
		running = false;
		if (Setup.runSMTPServer) stopSMTPServer();
		Logger.addLog("JServer ukončen.");

	}

	public static void initialize() {
		Setup.initialize();
		Logger.initialize(true, Setup.printLogOnScreen);
		Gates.initialize();
		IniValues.initialize();
		Operators.initialize();

	}

	public static void main(String[] args) throws InterruptedException {
		Start(args);

	}

	private static void stopSMTPServer() {
		try {
			smtpServer.stop();
		} catch (IOException ex) {
			Logger.addLog(ex);
		}
	}

}
