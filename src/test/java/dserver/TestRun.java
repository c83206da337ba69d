/*
 * Gives each test class its own copy of the run folder, set as Setup.appDir, plus JDBC helpers for
 * the queue table of setup.ini and a polling wait. dir is shared static state set by copy and read
 * by log, so copy must run first, and IniValues must be initialized before any database helper.
 */
package dserver;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * A copy of the run folder for one test class, the queue table of setup.ini, and waiting.
 */
class TestRun {

	static String dir;

	/** Copies run/ without downloaded gates into a new folder and makes it Setup.appDir. */
	static String copy() throws IOException {
		Path to = Files.createTempDirectory("dserver");
		// scripts/ must exist before the loop because two files go into it; no gate classes are
		// copied, so gates start absent.
		Files.createDirectory(to.resolve("scripts"));
		for (String f : new String[] { "setup.ini", "select.sql", "sentok.sql", "error.sql", "sentback.sql",
				"gates.ini", "scripts/operators.ini", "scripts/prefixes.ini" }) {
			Files.copy(Paths.get("run", f), to.resolve(f));
		}
		// The trailing separator lets callers append Setup.INI_FILENAME directly.
		dir = to + File.separator;
		Setup.appDir = dir;
		return dir;
	}

	static String log() throws IOException {
		Path log = Paths.get(dir, Setup.LOG_FILENAME);
		// An absent log reads as empty, so await conditions can poll before the server has written
		// anything.
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection(IniValues.jdbcUrl, IniValues.jdbcUser, IniValues.jdbcPwd);
	}

	static int insert(String phone, String msg, String script, String param) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO queue (PHONE, MSG, SCRIPT, PARAM) VALUES (?, ?, ?, ?) RETURNING ID")) {
			ps.setString(1, phone);
			ps.setString(2, msg);
			ps.setString(3, script);
			ps.setString(4, param);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The row's STATUS, or -1 when the row is gone. */
	static int status(int id) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("SELECT STATUS FROM queue WHERE ID = ?")) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	static int lastId() throws SQLException {
		// COALESCE gives 0 for an empty table, so the rows after it are all rows.
		try (Connection c = db(); ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(ID), 0) FROM queue")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Checks every half second for 30 seconds. */
	static void await(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before the first sleep and the deadline only after a false
		// result, so a slow last check may end just past 30 seconds.
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("Nedočkal jsem se: " + what);
			}
			Thread.sleep(500);
		}
	}
}
