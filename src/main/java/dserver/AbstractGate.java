/*
 * Base class for pluggable message-sending gates. A subclass sets prefixes, msgSizes, msgTime and
 * info and implements send, while sendMessage wraps every call to it. The constructor fills
 * scriptPar from the gates ini file, using keys prefixed with the class's short name, and builds
 * an XML parser. sendMessage checks the pause and busy state, cuts the text to the summed part
 * sizes, stores the message, phone and parsed XML parameters, then calls send; on success it
 * starts a pause of msgTime seconds. The remaining helpers extract text, build MD5 hex strings and
 * read XML attributes for subclasses, and ResultMap turns response snippets into GateResults
 * codes.
 */
package dserver;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The abstract class for building gates.
 * A dynamic library gate must use this class as parent and overwrite Send method
 */

public abstract class AbstractGate {

	protected String[] prefixes;
	protected String countryCode;
	protected String info;
	protected int[] msgSizes;
	public Phone phone;
	protected ParameterMap scriptPar;
	private String message;
	protected double version = 1;

	private  DocumentBuilderFactory factory;
	private  DocumentBuilder builder;

	protected HTTPSender sender;
	private boolean sending = false;
	
	/**
	 * Seconds to wait after a successful send; 0 disables the wait.
	 */
	protected int msgTime = 0;
	private long waitMillis = 0;
	protected Document xmlparam = null;


	/**
	 * Order matters: scriptPar must exist before loadParams fills it, and getName already reports
	 * the concrete subclass here.
	 */
	public AbstractGate() {
		super();
		sender = new HTTPSender();
		scriptPar = new ParameterMap(this);
		loadParams();

		// If no parser can be built, builder stays null, and every later parseParam fails inside
		// its catch, leaving xmlparam null.
		try{
			factory = DocumentBuilderFactory.newInstance();
			builder = factory.newDocumentBuilder();
		}
		 catch (FactoryConfigurationError e) {
			    Logger.addLog(e);
			    builder = null;
		 }
		 catch (ParserConfigurationException e) {
		   Logger.addLog(e);
		   builder = null;
		}
	}



	protected void addLog(String msg){
		Logger.addLog(getName()+":"+msg);
	}

	/**
	 * Searches only a window of length characters that starts at the first beforeText. It returns
	 * the text after beforeText up to afterText, or up to the window's end when afterText is
	 * "EOF", and returns "" when a marker is missing. Example: source "a<b>X</b>c", markers "<b>"
	 * and "</b>", length 10 gives the window "<b>X</b>c" and the result "X".
	 */
	protected String findTextBetween(String source, String beforeText, String afterText, int length){
		String result="";
		//nastavim indexStart
		int selIndexStart = source.indexOf(beforeText);
		int indexKon;
		if (selIndexStart > -1){
			//urcim pozici posledniho znaku pro zkraceny string
			if ((selIndexStart + length) > source.length()) indexKon = source.length(); else indexKon = selIndexStart + length;
			//vytahnu zkraceny string z hlavniho stringu
			String tmp = source.substring(selIndexStart, indexKon);
			//nastavim indexKon promennou v tmp podle toho jestli mam podle EOF nebo nikoli
			if (afterText.compareTo("EOF")==0) indexKon=tmp.length();
			else indexKon = tmp.indexOf(afterText, beforeText.length());
			if (indexKon>-1){
				//vytahnu string z tmp
				result = tmp.substring(beforeText.length(), indexKon);
			}
		}
		return result;

	}

	
	/**
	 * @return user readable gate description
	 */
	public String getInfo(){
		return info;
	}

	/**
	 * Each digest byte is zero-padded to two hex digits, so 0x0A gives "0a"; any failure is logged
	 * and "" is returned.
	 */
	protected String getMD5(String message){
		String md5string="";
		try{
			 MessageDigest md =
			MessageDigest.getInstance("MD5");
			StringBuffer sb = new StringBuffer();
			byte[] buf = message.getBytes();
			byte[] md5 = md.digest(buf);
			for (int i = 0; i < md5.length; ++i) {
				String tmpStr = "0" +
				Integer.toHexString(0xFF & md5[i]);
				sb.append(tmpStr.substring(tmpStr.length() - 2));
			}
			md5string = sb.toString();
			return md5string;
		}
		catch (Exception e){
			Logger.addLog(e);
			return md5string;
		}
	}

	/**
	 * Returns the maximum length of message due to message parts
	 */
	public int getMaxMsgLength() {
		// Sums the part sizes the subclass set, e.g. {160, 153} gives 313; sendMessage cuts longer
		// texts to this.
		int result=0;
		for (int i=0; i<msgSizes.length; i++){
			result+=msgSizes[i];
		}
		return result;
	}
	/**
	 * @return informs user what message should gate send.
	 * If message is changed, replaced or otherwise transformed don't use it
	 */

	protected String getMessage(){
		return message;
	}
	/**
	 * Returns the minimum time in seconds between two SMS messages
	 */
	public int getMsgTime(){
		return msgTime;
	}

	
	/**
	 * Drops everything up to the first dot, so a gate defined as scripts.X is named X; this name
	 * prefixes log lines and the ini keys.
	 */
	protected String getName(){
		String name = this.getClass().getName();
	    int pos = name.indexOf(".");
	    if (pos > -1) name= name.substring(pos +1 );
		return name;
	}
	
	/**
	 * Lowercased attribute of the root element of the XML passed to sendMessage; no XML, a missing
	 * attribute or any error gives "".
	 */
	protected String getSmsParam(String name){
		if (xmlparam==null) return "";
		else {
			try{
				Element el = xmlparam.getDocumentElement();
				return el.getAttributes().getNamedItem(name).getNodeValue().toLowerCase();
			}
			catch(Exception e){
				return "";
			}
		}
	}
	/**
	 * @return protocol version number
	 */

	public double getVersion(){
		return version;
	}

	/**
	 * Ready only when this gate is not sending and either msgTime is 0 or the pause set after the
	 * last successful send has passed.
	 */
	private boolean isReady(){
		boolean waiting=true;
		if (msgTime ==0)waiting=false;
		else{
			if (waitMillis < System.currentTimeMillis()){

				waiting=false;
			}
		}
		return (!waiting && (sending==false));
	}
	
	static public class ParameterMap extends HashMap

	{
		private final AbstractGate gate;


		public ParameterMap(AbstractGate gate){
			super();
			this.gate=gate;
		}
		
		public String get(String key){
			return (String) super.get(key);
		}
		
		public String put(String key, String value){
			return (String) super.put(key, value);
		}
	}

	/**
	 * Copies each ini property whose key starts with the short name plus "_" into scriptPar
	 * without that prefix, so for gate X the key X_login becomes login. An unreadable file is
	 * logged and leaves scriptPar empty.
	 */
	private void loadParams(){
		String name = getName();
		Properties prop;
		try {
			prop = IniValues.loadIniFile(Setup.appDir + Setup.GATES_FILENAME);
		
		} catch (FileNotFoundException ex) {
			Logger.addLog(ex);
			return;
		} catch (IOException ex) {
			Logger.addLog(ex);
			return;
		}
		Enumeration keys = prop.propertyNames();
		while (keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			int pos = key.indexOf(name+"_");
			if (pos == 0){
				String parName = key.substring(name.length()+1);
				String parValue = prop.getProperty(key, "");
				if (!key.equals("")) scriptPar.put(parName, parValue);
			}

		}

	}
	
	
	/**
	 * Resets xmlparam first so send never sees the previous call's parameters; empty input and
	 * parse errors both leave it null.
	 */
	private void parseParam(String xml) {
		xmlparam = null;
		ByteArrayInputStream is;
		if ((xml == null) || (xml.equals(""))) {
			return;
		} else {
			is = new ByteArrayInputStream(xml.getBytes());
 		}

		try {
			xmlparam = builder.parse(is);
		}
		catch (Exception e) {
			Logger.addLog(e);
			xmlparam = null;
			return;
		}
	}
	
	
	/**
	 * Sends the prepared message to the prepared phone.
	 * The outcome is stored in the given GateResults object,
	 * which must be created before sending.
	 */

	protected abstract void send(int messageID, GateResults gr);
	/**
	 * A busy gate, or one still inside its pause, returns JUST_SENDING without calling send.
	 */
	public GateResults sendMessage(String message, String phone, String xmlParam){
		GateResults gr = new GateResults();
		if (!isReady()){
			//predchozi zprava se jeste neodeslala
			gr.setResult(GateResults.JUST_SENDING);
			return gr;
		}
		// The busy flag and the counter read by Gates.isSending are undone in finally, even if
		// send throws.
		sending = true;
		Gates.sendingCounter++;
		try{
			// With a maximum of 313, a 400-character text keeps its first 313 characters.
			if (message.length() > getMaxMsgLength()) message = message.substring(0, getMaxMsgLength());
			// send reads these values, and setPhone needs the subclass's prefixes already set.
			setMessage(message);
			setPhone(phone);
			parseParam(xmlParam);
			send(0, gr);
			if (gr.isOK()){
				// Only success starts the pause: with msgTime 30, calls are refused for the next
				// 30000 ms.
				waitMillis = System.currentTimeMillis() + (msgTime * 1000);
				addLog(phone+":Zpráva byla úspěšně odeslána.");
			}
			else{
				Logger.addLog(getName()+":Při odesílání došlo k chybě: "+gr.getResult(), true);
			}
		}
		finally{
			sending = false;
			Gates.sendingCounter--;
		}
		return gr;
	}
	protected void setMessage(String message){
		this.message = message;
	}

	public void setPhone(String phone){
		this.phone = new Phone(phone, prefixes);
	}


	public static class ResultMap extends HashMap

	{

		private final AbstractGate gate;

		public ResultMap(AbstractGate gate){
			super();
			this.gate=gate;
		}
		
		/**
		 * The first key, in the map's iteration order, found in page decides the code; with no
		 * match the page is logged and UNKNOWN_ERROR returned.
		 */
		public int handleResult(String page){
			Iterator it = entrySet().iterator();
			while (it.hasNext()){
				Map.Entry e = (Map.Entry)it.next();
				if	(page.indexOf((String)e.getKey())>-1){
					return (Integer) e.getValue();
					}
			}
			Logger.addLog(page, true);
			return GateResults.UNKNOWN_ERROR;
		}

		/**
		 * Boxes the code so handleResult can cast each value back to Integer.
		 */
		public Object put(Object key, int  value) {
			return super.put(key, new Integer(value));
		   }
	}


	
}
