/*
 * Holds global paths, file names and flags. initialize makes sure appDir ends with a separator and
 * then reads setup.ini into the two boolean flags.
 */
package dserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class Setup {
	public static String appDir = System.getProperty("user.dir");
	public static final String INI_FILENAME = "setup.ini";
	public static final String LOG_FILENAME = "dserver.log";
	public static final String PREFIXES_FILENAME = "prefixes.ini";
	public static final String OPERATORS_FILENAME = "operators.ini";
	public static final String COUNTRY_CODE = "420"; // konstanta pro doplnění
														// země
	public static final String GATES_FILENAME = "gates.ini";
	public static final int UPDATE_INTERVAL = 86400; // interval v jakém se má
														// zjišťovat updates
	public static String dirSeparator = File.separator;
	public static boolean printLogOnScreen;
	public static boolean runSMTPServer;
	public static void initialize() {
		// Makes a non-empty appDir end with the separator, so "/opt/app" becomes "/opt/app/".
		if (!appDir.equals("")) {
			if (!appDir.substring(appDir.length() - 1).equals(dirSeparator)) {
				appDir = appDir + dirSeparator;
			}
		}
		readIni();

	}

	/**
	 * Only the text "true", in any case, enables a flag. runSMTPServer defaults to false and
	 * Log_Screen to true, while a missing or unreadable file leaves both flags false.
	 */
	private static void readIni() {
		try {
			Properties prop = IniValues.loadIniFile(Setup.appDir + dirSeparator + Setup.INI_FILENAME);
			runSMTPServer=prop.getProperty("runSMTPServer","false").equalsIgnoreCase("true");
			printLogOnScreen = prop.getProperty("Log_Screen", "true").equalsIgnoreCase("true");
		} catch (FileNotFoundException ex) {
			Logger.addLog(ex);
		} catch (IOException ex) {
			Logger.addLog(ex);
		}
	}
}
