/*
 * Appends timestamped lines to a log file under Setup.appDir and, when terminal is set, echoes
 * them to standard output or standard error. Every write goes through one static PrintWriter
 * opened by initialize. Before initialize, or if opening the file failed, file output is skipped.
 * Each line is flushed at once.
 */
package dserver;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

   private static boolean debug = true;
   private static boolean terminal = false;

   public static void addDebugLog( String msg ) {
       if (debug) {
           addLog(msg);
       }
   }

   /**
    * Unlike the string forms, this writes nothing at all while the file is not open, not even to
    * the terminal. When the file is open, only the first line is echoed to the terminal; the stack
    * frames go to the file alone.
    */
   public static void addLog(Throwable e) {
       if ((e == null) || (output == null))
           return;
      
      addLog( e.toString(), true );
      
      StackTraceElement stackTrace [] = e.getStackTrace();
      if ( stackTrace != null ) {
         for (int i=0; i < stackTrace.length; i++) {
            if ( output != null )
               output.println("    at "+ stackTrace[i].toString());
         }
      }
      output.flush();
   }
    
    public static void addLog(String msg, boolean err) {
      Date curDate     = new Date();
      String error = "";
      String text;
      DateFormat datum = DateFormat.
            getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                                Locale.getDefault());
      if (err)
         error = "Error: ";
      // Lines look like "(date time): Error: msg", with a medium-length date and time in the
      // default locale; "Error: " appears only when err is true.
      text = "(" + datum.format(curDate) + "): " + error + msg;
      if (terminal) {
         if (err) {
            System.err.println(text);
         } else {
            System.out.println(text);
         }
      }
      if (output != null) {
         output.println(text);
         output.flush();
      }
   }

   public static void addLog(String msg) {
      addLog(msg, false);
   }


   protected void finalize() throws Throwable {
      output.close();
   }

   public static PrintWriter getWriter() {
      return output;
   }

   public static void initialize( boolean debug, boolean terminal ) {
       Logger.debug = debug;
       Logger.terminal = terminal;
       initialize();
   }

   /**
    * Opens the file in append mode. On failure the stack trace goes to standard error and output
    * stays null, which makes addLog skip file writes.
    */
   public static void initialize() {

      try {
         output = new PrintWriter( new BufferedWriter(
                 new FileWriter(Setup.appDir + Setup.LOG_FILENAME , true )));
      }
      catch ( IOException e ) {
          e.printStackTrace();
         output = null;
      }
   }

    private static PrintWriter output;
}
