/*
 * Mutable outcome of one gate send: a result code, an optional remaining credit, and the gate's
 * pause time copied in by Gates. Code 600 means success, 601 to 699 gate errors, and 700 a call
 * refused because the gate was busy.
 */
package dserver;

/**
 * Some integer constants that describes result of
 * gate operation
 */


public class GateResults {
	private int res;
	private float credit;
	private int msgTime;

	static public final int OK =600;
	static public final int WRONG_NUM=601;
	static public final int LIMIT=602;
	static public final int WRONG_SCRIPT=603;
	static public final int WRONG_LOGIN=604;
	static public final int LOW_CREDIT=605;
	static public final int NO_RECIPIENT=606;
	static public final int WRONG_EMAIL=607;
	static public final int EMPTY_MSG=608;
	static public final int UNEXPECTED=609;
	static public final int WRONG_IP=610;
	static public final int CANNOT_DELIVER=611;
	static public final int BLOCK_SMS=612;
	static public final int NOT_ACTIVATED=613;

	static public final int UNKNOWN_ERROR=698;
	static public final int OTHER_ERROR=699;
	static public final int JUST_SENDING=700;


	public float getCredit() {
		return credit;
	}

	public int getMsgTime() {
		return msgTime;
	}

	public int getResult(){return res;}

	/**
	 * True for every code strictly between OK and JUST_SENDING, including UNKNOWN_ERROR and
	 * OTHER_ERROR; a fresh object holds 0 and is neither.
	 */
	public boolean isMyError(){
		return ((res >OK) && (res<JUST_SENDING)) ;
	}

	public boolean isOK(){
		return res==OK;
	}

	public boolean isSending(){
		return res==JUST_SENDING;
	}

	public void setCredit(String value, boolean print) {
		setCredit(value);
		if (credit!=-1  && print) Logger.addLog("Zbývající kredit je: "+credit+" Kč");

	}
	/**
	 * An unparsable value sets credit to -1, which the printing overload treats as unknown and
	 * does not log.
	 */
	public void setCredit(String value) {
		try{
			credit = Utils.string2float(value);
		}
		catch(Exception e){
			credit = -1;
		}
	}

	public void setMsgTime(int value) {
		msgTime = value;
	}

	public void setResult(int value){
		res = value;
	}
}
