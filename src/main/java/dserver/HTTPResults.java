package dserver;

/**
 * Some integer constants that describes result of HTTPSender operation
 */


public class HTTPResults {

	static public final int OK =200;
	static public final int PAGE_NOT_FOUND =404;
	static public final int HOST_NOT_FOUND =500;
	static public final int PARSE_ERROR =501;
	static public final int OTHER_ERROR =599;

	static public boolean isMyResult(int err){
		return err <600;
	}

}
