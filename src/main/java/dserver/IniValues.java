/*
 * Loads the service configuration into static fields that other classes read: JDBC driver, URL and
 * credentials, HTTP proxy settings, the queue refresh period and four SQL texts, each read from
 * its own file under Setup.appDir. initialize must run before any of these fields is used. It
 * returns false when the properties file cannot be read or when the select, error or OK SQL text
 * comes back empty. As a side effect it sets the HTTPClient proxy, and basic authorization, for
 * the whole process. loadIniFile is also used by other classes that read properties files.
 */
package dserver;

import HTTPClient.AuthorizationInfo;
import HTTPClient.HTTPConnection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class IniValues {
    
    /**
     * Seconds between queue selections; MsgAdmin.start turns it into milliseconds for its timer.
     */
    static int refTimer;
    static String jdbcName;
    static String jdbcUrl;
    static String jdbcUser = "";
    static String jdbcPwd = "";
    static String proxyName;
    /**
     * An empty string here means the SQL file was missing, unreadable or empty.
     */
    static String selSql, okSql, errorSql, backSql;

    static String proxyUser ;
    static String proxyPwd ;
    static String proxyRealm ;
    static int proxyPort ;

    /**
     * Returns the whole file with every line ended by '\n'. After logging, it returns "" when the
     * file is missing or a read fails, so callers cannot tell an empty file from a missing one.
     */
    static String getFileContent(String name) {
        FileReader fr;
        try {
            fr = new FileReader(name);
        } catch (FileNotFoundException e) {
            Logger.addLog(e);
            return "";
        }
        BufferedReader inPageText = new BufferedReader(fr);
        String result = "";
        String s;
        try {
            while ((s = inPageText.readLine()) != null) {
                result += s + '\n';
            }
            inPageText.close();

        } catch (IOException e) {
            Logger.addLog(e);
            return "";
        }
        return result;

    }

    public static boolean initialize() {
        Properties prop;
        try {
            prop = loadIniFile(Setup.appDir + Setup.INI_FILENAME);
        } catch (FileNotFoundException fnfe) {
            Logger.addLog(fnfe);
            return false;
        } catch (IOException ioe) {
            Logger.addLog(ioe);
            return false;
        }

        // nactem potrebne hodnoty...
        jdbcName = prop.getProperty("jdbc.name",
                                    "org.firebirdsql.jdbc.FBDriver");
        jdbcUrl = prop.getProperty("jdbc.url",
                                   "jdbc:firebirdsql://127.0.0.1/" +
                                   Setup.appDir + "demo.gdb");
        jdbcUser = prop.getProperty("jdbc.user", "sysdba");
        jdbcPwd = prop.getProperty("jdbc.password", "masterkey");

        proxyName = prop.getProperty("proxy_name","");

        try {
            // Any parse failure, not only a number format error, leaves port 0, and port 0
            // disables the proxy setup below.
            proxyPort = Integer.valueOf(prop.getProperty("proxy_port","0")).intValue();
        } catch (Exception e) {
            proxyPort = 0;
        }

        proxyUser = prop.getProperty("proxy_user","");
        proxyPwd = prop.getProperty("proxy_pwd","");
        proxyRealm = prop.getProperty("proxy_realm","");

        // A proxy needs both a name and a nonzero port, and credentials are registered only when a
        // user is also set; e.g. proxy_name without proxy_port leaves the proxy unset.
        if (!proxyName.equals("") && proxyPort != 0) {
            HTTPConnection.setProxyServer( proxyName, proxyPort );
            if (!proxyUser.equals("")) {
               AuthorizationInfo.addBasicAuthorization( proxyName, proxyPort,
                       proxyRealm, proxyUser, proxyPwd );
            }
        }
        try {
            refTimer = Integer.valueOf(prop.getProperty("refresh", "5")).
                       intValue();
        } catch (NumberFormatException e) {
            refTimer = 5;
        }
        selSql = getFileContent( Setup.appDir + Constants.SEL_NAME );
        errorSql = getFileContent( Setup.appDir + Constants.ERROR_NAME );
        okSql = getFileContent( Setup.appDir + Constants.OK_NAME );
        backSql = getFileContent( Setup.appDir + Constants.BACK_NAME );
        // The back statement is optional; the default takes one parameter, the row ID, and sets
        // that row's STATUS back to 0.
        if (backSql.equals("")) backSql = "Update QUEUE SET STATUS = 0 where ID = ?";
        
        if (selSql.equals("") || errorSql.equals("") || okSql.equals("")) {
            return false;
        }

        return true;

    }

    public static Properties loadIniFile(String fileName) throws FileNotFoundException,
            IOException {
        FileInputStream fis = new FileInputStream(fileName);
        Properties prop = new Properties();
        prop.load(fis);
        fis.close();

        return prop;
    }
}
