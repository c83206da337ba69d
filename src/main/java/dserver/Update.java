/*
 * Keeps gate scripts current by downloading a version list over HTTP and fetching newer scripts.
 * The constructor starts a daemon Timer that calls updateScripts every interval seconds, the first
 * time after one interval. A run asks gates to stop, waits until none is sending, and fetches the
 * list. It then compares versions, downloads the changed scripts, reloads the gates if anything
 * changed, and finally lets the gates resume.
 */
package dserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class Update {
	String updateText = "";
	updateThread updt;
	HTTPSender sender;

	public Update(int interval) {
		updt = new updateThread(this);
		schedule(interval);
	}

	private int checkVersions() {
		int result = 0; // 1 = nektery skript byl stazen
		ByteArrayInputStream is = new ByteArrayInputStream(updateText.getBytes());
		Properties prop = new Properties();
		try {
			prop.load(is);
		} catch (Exception e) {
		}
		;

		// Each key ending in _ver names a script by the text before its last underscore, as with
		// sms_ver paired with sms_url. An unparseable version counts as 1. The script is fetched
		// when no gate of that name exists or when the gate's version is lower.
		for (Enumeration e = prop.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.endsWith("_ver")) {
				String scriptName = name.substring(0, name.lastIndexOf('_'));
				float ver; 
				try {
				  ver = Utils.string2float(prop.getProperty(name));
				} catch (NumberFormatException ex) {
					ver = 1;
				}
				AbstractGate gate = Gates.getItem(scriptName);
				if (gate == null || gate.getVersion() < ver) {
					if (downloadScript(prop.getProperty(scriptName + "_url", "")))
						result = 1;
				}
			}
		}

		return result;
	}

	/**
	 * An empty URL or a non-OK HTTP result returns false; otherwise the bytes are saved in the
	 * gates directory under the last path part of the URL.
	 */
	private boolean downloadScript(String url) {
		if (url.equals(""))
			return false;
		byte[] data;
		int reshttp;
		reshttp = sender.getPage(url, true);
		if (reshttp != HTTPResults.OK) {
			Logger.addLog("Error downloading " + url + " with error" + reshttp, true);
			return false;
		}

		data = sender.getByteData();
		String s; // cesta k cilovemu souboru
		s = Setup.appDir + Constants.GATES_DIR + File.separator + Utils.getFileName(url);
		try {
			FileOutputStream out = new FileOutputStream(s);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Logger.addLog("Cannot Write to file " + s, true);
			return false;
		}
	}

	private boolean getUpdateFile() {
		while (Gates.isSending()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			;

		}
		Logger.addLog("jsem v getupdate");
		int result = sender.getPage("http://updates.example/czech/jserver.dat");
		Logger.addLog("vysledek :http://updates.example/czech/jserver.dats resultem: " + result);
		if (result != HTTPResults.OK)
			return false;
		updateText = sender.getTextResult();
		return true;
	}

	public static void main(String[] args) {
		Service.initialize();
		new Update(Setup.UPDATE_INTERVAL);

	}

	private void schedule(int interval) {
		if (scheduleTimer == null) {
			scheduleTimer = new Timer(true);
			// The interval is given in seconds and multiplied by 1000 for the timer's
			// milliseconds.
			scheduleTimer.schedule(new ScheduleTask(this), interval * 1000, interval * 1000);

		}

	}

	/**
	 * Returns -1 while an earlier threaded run is still alive and 0 once a new thread starts;
	 * otherwise it returns the direct result.
	 */
	public int updateScripts(boolean thread) {
		if (thread) {
			if (updt.isAlive())
				return -1;
			updt = new updateThread(this);
			updt.start();
			return 0;
		} else
			return updateScripts();
	}

	/**
	 * Returns -1 when the list cannot be fetched, 0 when all scripts are current and 1 after
	 * downloads. It is synchronized so runs on the same instance never overlap, and the finally
	 * block always clears requestStop.
	 */
	public synchronized int updateScripts() {
		Gates.requestStop = true;

		int res = 0;

		sender = new HTTPSender();
		
		Logger.addDebugLog("Spouštím update a jakmile budu moci pustím se do ní");
		try {
			if (!getUpdateFile()) {
				Logger.addLog("Cannot download update file", true);
				return -1;
			}
			Logger.addLog("Spouštím aktualizaci.");
			res = checkVersions();
			if (res == 0)
				Logger.addLog("Aktualizace úspěšně ukončena, máte aktuální verze skriptů.");
			if (res == 1) {
				Logger.addLog("Aktualizace úspěšně provedena, načítám znovu skripty.");
				Gates.refresh();
			}
			return res;
		} finally {
			Gates.requestStop = false;
		}
	}

	static class updateThread extends Thread {
		private final Update update;

		updateThread(Update update) {
			this.update = update;
		}

		public void run() {
			update.updateScripts();
		}
	}

	/**
	 * Field initializers run before the constructor body, so this is still null when the
	 * constructor calls schedule.
	 */
	private Timer scheduleTimer = null;

	private static class ScheduleTask extends TimerTask {

		private final Update update;

		private ScheduleTask(Update update) {
			super();
			this.update = update;

		}

		public synchronized void run() {
			update.updateScripts();

		}
	}

}
