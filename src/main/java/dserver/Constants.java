/*
 * Fixed settings: default country code, update address, names of the SQL files, and the directory
 * Gates scans for gate classes.
 */
package dserver;

/**
 * Constants used by jserver program
 */


public class Constants {
	static final String COUNTRY_CODE = "420";
	static final String UPDATE_URL = "http://www.updates.example/czech/jserver.dat";
	static final String BACK_NAME = "sentback.sql";
	static final String ERROR_NAME = "error.sql";
	static final String OK_NAME = "sentok.sql";
	static final String SEL_NAME = "select.sql";
	static final String GATES_DIR = "scripts";

}
