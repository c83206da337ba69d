/*
 * Keeps a static list of gate instances built from the class files in the gates directory and
 * routes each message to one of them. initialize lists the directory and instantiates each .class
 * file through one CustomClassLoader; refresh empties the list and repeats this. sendMessage picks
 * a gate by name, or by phone number when no name is given. AbstractGate.sendMessage raises and
 * lowers sendingCounter, so isSending shows whether any gate is busy.
 */
package dserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * runtime gates - loaded dynamic libraries
 */


public class Gates {
	private static File[] fileNames;
	private static List items = new ArrayList();
	static int sendingCounter = 0;
	static boolean requestStop = false;

	/**
	 * A file whose class fails to load or is not an AbstractGate is logged and skipped; the others
	 * still load.
	 */
	private static void createGateObjects() {
	Class loadedCls;
	AbstractGate gate;
	CustomClassLoader ccl = new CustomClassLoader();

	  for (int i=0; i<fileNames.length; i++){
		try{
		   int pos = fileNames[i].getName().lastIndexOf(".class");
		   if (pos > -1){
			   String className = fileNames[i].getName().substring(0, pos);
			   loadedCls = ccl.loadClass(className, Setup.appDir+Constants.GATES_DIR);
			   gate = (AbstractGate)loadedCls.newInstance();
			   items.add(gate);
		   }
	   }
	   catch(Exception e) {
		   Logger.addLog(e);
	   }
	}

 }
	/**
	 * Compares the class name after its last dot, ignoring case, and returns the first match or
	 * null.
	 */
	public static AbstractGate getItem(String name){
		AbstractGate gate;
		for (int i=0; i<items.size(); i++){
			gate = (AbstractGate)items.get(i);
			int pos = gate.getClass().getName().lastIndexOf(".");
			if (pos > -1){
				String className = gate.getClass().getName().substring(pos + 1);
				if (className.equalsIgnoreCase(name))
					return gate;

			}
		}
		return null;
	}
	public static AbstractGate getItem(int index){
		try{
			return (AbstractGate)items.get(index);
		}
		catch (IndexOutOfBoundsException e){
			Logger.addLog(e);
			return null;
		}
   }

	public static void initialize(){
		 scanDirectory();
		 if (fileNames != null) createGateObjects();
	 }

	public static boolean isSending(){
		return (sendingCounter != 0);
	}
	public static void main(String[] args){}

	public static void refresh(){
		items.clear();
		initialize();
	}

	private static void scanDirectory(){
		File path = new File(Setup.appDir+Constants.GATES_DIR);
		// listFiles returns null when the directory is missing, which initialize checks.
		fileNames = path.listFiles();

	}
		
	public static GateResults sendMessage(String message, String phone, String script, String xmlpar){
		GateResults gr;
		//load gate instance
		if (script.equals("")){
			// With no script named, the gate is chosen from the formatted phone number.
			script=Operators.getScriptByPhone(Phone.formatPhone(phone));
		}
		AbstractGate gate = getItem(script);
		//call send method, or report a missing gate
		if (gate!= null){
			gr = gate.sendMessage(message, phone, xmlpar);
			gr.setMsgTime(gate.getMsgTime());
		}
		else{
			gr = new GateResults();
			gr.setResult(GateResults.WRONG_SCRIPT);
			Logger.addLog("Skript "+script+" nebyl nalezen.", true);
		}
		return gr;
	}
}
