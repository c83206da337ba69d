/*
 * Opens one JDBC connection when constructed, using the driver, URL and credentials from
 * IniValues, and prepares the select, OK, error and back statements plus an insert. The table name
 * is taken from the select SQL and serves both the insert and the lookup of the table's column
 * names. A failure up to the prepared statements is logged and leaves conn null, which isConnected
 * reports.
 */
package dserver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database sql commands
 */

public class Db {
	Connection conn = null;
	PreparedStatement selectMsg;
	PreparedStatement updateOK;
	PreparedStatement updateBack;
	PreparedStatement updateError;
	PreparedStatement insertMsg;
	String sloupce;
	private String tableName;

	public Db()
	   {
			connect();

	   }

	/**
	 * Returns false at the first failing step; errors in the column lookup are only logged, so the
	 * connection still counts as open.
	 */
	private boolean connect(){

		/* Load the configured jdbc driver */
		try
		{
			Class.forName (IniValues.jdbcName);
		}
			catch (Exception ex)
		{
			Logger.addLog("Error: Cannot locate jdbc driver:"+ex, true);
			return false;
		}
		/* Connect to the database. */
		try
		{
			conn = DriverManager.getConnection(IniValues.jdbcUrl, IniValues.jdbcUser, IniValues.jdbcPwd);
		}
		catch (SQLException ex)
		   {
				conn = null;
				Logger.addLog("Error: Cannot connect to db:"+ex, true);
				return false;
		   }
		/* prepared statements */
		try
		{

			selectMsg = conn.prepareStatement(IniValues.selSql);
			updateOK = conn.prepareStatement(IniValues.okSql);
			updateError = conn.prepareStatement(IniValues.errorSql);
			updateBack = conn.prepareStatement(IniValues.backSql);
			setTableName(IniValues.selSql);
			insertMsg = conn.prepareStatement("insert into "+tableName+" (PHONE, MSG, SCRIPT) values (?, ?, ?)");
		}
		catch (SQLException ex)
		   {
				Logger.addLog("Error in sql statement:"+ex, true);
				try { conn.close(); } catch (SQLException e) {}
				conn = null;
				return false;
		   }

		   /* Collect the table's column names except ID and MSG */
	   try{
		   DatabaseMetaData dm = conn.getMetaData();
		   // sloupce becomes a comma-separated list of all column names except ID and MSG in any
		   // case, with the trailing comma cut off; if none qualify, the cut throws and is logged,
		   // leaving sloupce empty.
		   ResultSet rs = dm.getColumns(null,null,tableName,"%");
		  sloupce="";
		   while(rs.next()){
			   String sl = rs.getString(4);
			   if (!sl.toUpperCase().equals("ID") && !sl.toUpperCase().equals("MSG"))
				sloupce = sloupce + sl+',';
		   }
		   rs.close();
		   sloupce = sloupce.substring(0,sloupce.length()-1);
	   }
	   catch (Exception e){
		   Logger.addLog("Chyba při zjišťování názvů sloupců"+e, true);
	   }

	   return true;

	}

	public String getTableName(){
		return tableName;
	}

	   public boolean isConnected(){
		   return (conn != null);
	   }

	/**
	 * The greedy prefix makes this take the word after the last "from" plus whitespace,
	 * case-insensitive, across line breaks: "select * from OUTBOX where x" gives OUTBOX. Without a
	 * match, tableName keeps its old value.
	 */
	private void setTableName(String s){

		// Create a pattern to find the table name after "from"
		Pattern p = Pattern.compile(".*from\\s(\\w+).*",  Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		// Create a matcher with an input string
		Matcher m = p.matcher(s);
		if (m.matches()) {
			// Get the matches
			tableName = m.group(1);
		}
	}

}
