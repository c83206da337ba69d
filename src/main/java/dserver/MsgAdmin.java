/*
 * Runs the outgoing message queue. When Db connects, the constructor prepares a timer and one
 * shared SelTask, and start runs that task at once and then every refresh period. Each run reads
 * queued rows, replaces an over-long message with its MsgDivide parts, marks the first row of each
 * script through updateOK and hands that row to a Sender thread. A Sender sends through Gates,
 * writes the outcome back and, on success, triggers the next selection. The prepared statements on
 * Db are shared by the timer and all Sender threads, so each use is synchronized on the statement.
 */
package dserver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class MsgAdmin {

   Db sqlCmd;
   SelTask selTask;
   /**
    * Stays null, as does selTask, when the database is not connected; stop checks for that.
    */
   Timer selTimer;

   /**
    * Replaces queue row id with one row per part of a divided message. Each copy keeps the sloupce
    * columns of the original and takes one part as MSG, then the original is deleted. A failure is
    * logged and stores OTHER_ERROR for the original through updateError, so it is not split again.
    */
   private void insertDivided(MsgDivide md, int id) {
       try {
           Statement stmt = sqlCmd.conn.createStatement();
           PreparedStatement sel = sqlCmd.conn.prepareStatement(
                   "SELECT " + sqlCmd.sloupce + " FROM " + sqlCmd.getTableName() + " WHERE ID=?");
           sel.setInt(1, id);
           ResultSet res = sel.executeQuery();
           ResultSetMetaData meta = res.getMetaData();
           int cols = meta.getColumnCount();
           int[] types = new int[cols];
           // One placeholder for MSG plus one per copied column; e.g. three sloupce columns give
           // "?,?,?,?".
           StringBuffer marks = new StringBuffer("?");
           for (int c = 0; c < cols; c++) {
               types[c] = meta.getColumnType(c + 1);
               marks.append(",?");
           }
           ArrayList rows = new ArrayList();
           while (res.next()) {
               Object[] row = new Object[cols];
               for (int c = 0; c < cols; c++) {
                   row[c] = res.getObject(c + 1);
               }
               rows.add(row);
           }
           res.close();
           sel.close();
           // text zpravy predame jako parametr, ostatni sloupce zkopirujeme z puvodniho zaznamu
           PreparedStatement ins = sqlCmd.conn.prepareStatement(
                   "INSERT INTO " + sqlCmd.getTableName() + " (MSG," + sqlCmd.sloupce + ") " +
                   "VALUES (" + marks + ")");
           for (int i = 0; i < md.getMsgs().length; i++) {
               // Produces one insert for each part and each row the SELECT returned.
               for (int r = 0; r < rows.size(); r++) {
                   Object[] row = (Object[]) rows.get(r);
                   ins.setString(1, md.getMsgs()[i]);
                   for (int c = 0; c < cols; c++) {
                       if (row[c] == null) {
                           // Parameter 1 is the part text, so column c binds at c + 2. A null
                           // needs the column's SQL type, which comes from the metadata.
                           ins.setNull(c + 2, types[c]);
                       } else {
                           ins.setObject(c + 2, row[c]);
                       }
                   }
                   ins.executeUpdate();
               }
           }
           ins.close();
           // The original is removed only after every part has been inserted, so an earlier
           // failure leaves it in place.
           stmt.executeUpdate("DELETE FROM " + sqlCmd.getTableName() + " WHERE ID=" + id);
           stmt.close();
       } catch (Exception e) {
           Logger.addLog(e);
           try {
               synchronized (sqlCmd.updateError) {
                   sqlCmd.updateError.setInt(1, GateResults.OTHER_ERROR);
                   sqlCmd.updateError.setInt(2, id);
                   sqlCmd.updateError.executeUpdate();
               }
           } catch (SQLException ex) {
               Logger.addLog(ex);
           }
       }
   }

   public MsgAdmin() {
       sqlCmd = new Db();
       // Returning here leaves selTimer and selTask null; start checks isConnected before using
       // them.
       if (!sqlCmd.isConnected()) {
           return;
       }

      // nastavime casovac, ktery bude periodicky
      //  resolvovat nove zaznamy...
      selTimer = new Timer(false);
      selTask = new SelTask(this);
   }

   /**
    * Binds phone, text and script to Db.insertMsg in that order. A failure is logged, not thrown,
    * so callers get no signal.
    */
   public void insertMsg(String phone, String msg, String script) {
       try {
           sqlCmd.insertMsg.setString(1,phone);
           sqlCmd.insertMsg.setString(2, msg);
           sqlCmd.insertMsg.setString(3, script );
           sqlCmd.insertMsg.executeUpdate();
       } catch (SQLException ex) {
           Logger.addLog("Nepodařilo se přidat zprávu do fronty:",true);
           Logger.addLog(ex);
       }
   }

   static class Sender extends Thread{

       private final MsgAdmin ma;
       String cislo, text, script;
       int id;
       String xmlpar;

       public Sender(MsgAdmin ma, String cislo, String text, String script, String xmlpar, int id) {
           this.ma = ma;
           this.text = text;
           this.cislo = cislo;
           this.script = script;
           this.xmlpar = xmlpar;
           this.id = id;
       }

       /**
        * A busy gate (isSending) puts the row back through updateBack so a later selection retries
        * it. Success schedules the next selection after getMsgTime seconds, or runs it at once.
        * Any other result stores the gate's result code through updateError, an exception
        * OTHER_ERROR.
        */
       public void run() {
           GateResults gr = new GateResults();
           gr.setResult(GateResults.OTHER_ERROR); // zustane, kdyz brana vyhodi vyjimku
           try {
               gr = Gates.sendMessage(text, cislo, script, xmlpar);
               if ( gr.isSending() ) {
                   try {
                       Logger.addLog("Musí se čekat až se uvolní odesílání u cisla..." + cislo );
                       synchronized (ma.sqlCmd.updateBack) {
                           ma.sqlCmd.updateBack.setInt(1,id);
                           ma.sqlCmd.updateBack.executeUpdate();
                       }
                   } catch (Exception e) {
                       Logger.addLog("Chyba u cisla:" + cislo + "id:" + id);
                       Logger.addLog(e);
                   }
                   // Returning skips the error update below, so the row keeps the state updateBack
                   // gave it.
                   return;
               }
               if (gr.isOK()) {
                   if ( gr.getMsgTime() > 0 ) {
                       Timer timer = new Timer(true);
                       // A daemon timer runs one new SelTask after the gate's pause; e.g.
                       // getMsgTime 30 gives 30000 ms.
                       timer.schedule( new SelTask(ma), gr.getMsgTime() * 1000 );
                   } else {
                       // Runs the shared task on this Sender thread; because run is synchronized,
                       // it waits for any selection already running.
                       ma.selTask.run();
                   }
                   return;
               }
           }catch (Exception eh) {
               Logger.addLog("Chyba:" + eh + "getResult" + gr.getResult()  + "u čísla:" + cislo + "id:" + id);
               try {
                   synchronized (ma.sqlCmd.updateError) {
                       ma.sqlCmd.updateError.setInt(1, gr.getResult());
                       ma.sqlCmd.updateError.setInt(2, id);
                       ma.sqlCmd.updateError.executeUpdate();
                   }
               } catch (Exception e) {
                   Logger.addLog(e);
               }
           }
           // Reached for any result that is neither busy nor OK, and also after the catch block.
           try {
               synchronized (ma.sqlCmd.updateError) {
                   ma.sqlCmd.updateError.setInt(1, gr.getResult());
                   ma.sqlCmd.updateError.setInt(2, id);
                   ma.sqlCmd.updateError.executeUpdate();
               }
           } catch (Exception e) {
               Logger.addLog(e);
           }
       }
   }

   /**
    * run is synchronized on the task instance, so runs of the shared selTask never overlap, while
    * a SelTask created by a Sender's delay timer locks only itself.
    */
   private static class SelTask extends java.util.TimerTask {

      private SelTask(MsgAdmin ma) {
         this.ma = ma;
      }

      private final MsgAdmin ma;

         public synchronized void run() {
            // vybereme zpravy, ktere jsou ve frontě a jeste nejsou odeslany
            ResultSet res;
            int poc = 0;

            // Once Gates.requestStop is set, each run returns without touching the queue.
            if ( Gates.requestStop )
               return;

             try {
                String phone, msg,  script, param;
                int id;
                res = ma.sqlCmd.selectMsg.executeQuery();
                ArrayList list = new ArrayList();
                // res.next() is evaluated before the count, so at most 10 rows are handled per
                // run; the 11th is fetched but left for a later run.
                while (res.next() && (poc++ < 10)) {
                    phone = res.getString("phone");
                    msg = res.getString("msg");
                    script = res.getString("script");
                    id = res.getInt("ID");
                    // A row without a script is routed by the operator prefix of its number;
                    // Operators returns "" when no prefix matches.
                    if (script == null || script.equals("")) {
                        script = Operators.getScriptByPhone(Phone.formatPhone(phone));
                    }

                        MsgDivide md = new MsgDivide(msg,script);
                        // The original row has just been replaced by its parts, so this run stops
                        // and a fresh selection on the shared task picks the parts up.
                        if (md.isDivided()) {
                            ma.insertDivided(md,id);
                            ma.selTask.run();
                            return;
                        }

                        param = res.getString("param");
                        // E.g. rows with scripts A, A, B send the first A and the B; the second A
                        // waits for a later run.
                        if (list.indexOf(script) == -1) {
                            list.add(script); // k odeslání v dané tranzakci vybereme vždy první zprávu z každého operátora
                            try {
                                synchronized (ma.sqlCmd.updateOK) {
                                    // The row is marked before its Sender starts. If marking
                                    // fails, the error is only logged and the Sender still starts.
                                    ma.sqlCmd.updateOK.setInt(1, id);
                                    ma.sqlCmd.updateOK.executeUpdate();
                                }
                            } catch (Exception e) {
                                Logger.addLog(e);
                            }
                            new Sender(ma,phone,msg,script,param,id).start();
                        }

                }
            } catch (SQLException e) {
                Logger.addLog("Error retreaving record from select statement:" + e, true);
            }
         }

    }

   /**
    * The first run is immediate and later runs come every refTimer seconds; e.g. refresh 5 gives a
    * 5000 ms period. Nothing is scheduled without a connection.
    */
   public void start() {
      // nastavime timer...
      if ( sqlCmd.isConnected() )
         selTimer.schedule( selTask, 0, IniValues.refTimer * 1000 );
   }

   /**
    * Cancelling the non-daemon timer stops future selections and lets its thread end; Sender
    * threads already started keep running.
    */
   public void stop() {
      if ( selTimer != null )
         selTimer.cancel();
   }

}
