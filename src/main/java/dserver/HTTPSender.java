/*
 * Wraps the HTTPClient library for gates. Each request opens a new connection to the host parsed
 * from the page URL and returns HTTPResults.OK or an error code. The text of the last response
 * stays in textResult and is reused: a following POST reads that page's hidden input fields and
 * sends them after the caller's pairs, so a form fetched by GET can be submitted without copying
 * its hidden values. Binary responses go to bytedata instead, and postXML posts a raw XML body.
 */
package dserver;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by all gates who needs to use HTTP to
 * send required data. A HTTP client library is used.
 */

public class HTTPSender {

	static {
	    // disable cookies globally
		CookieModule.setCookiePolicyHandler(null);
	}

	private HTTPConnection http = null;
	private String lastError = "";
	private String textResult="";
	private byte[] bytedata;
	private String pagePath="";
	/**
	 * Hidden name/value pairs read from the last text response.
	 */
	private List hiddenFields = new ArrayList();
	private boolean sending = false;
	/**
	 * Scan position in the page, shared by readHiddenInputs and getTag.
	 */
	private int hiddenIndex;

	public HTTPSender() {
	}

	/**
	 * Returns 0 on success, HOST_NOT_FOUND when the URL lacks "://", or PAGE_NOT_FOUND when no '/'
	 * follows the host.
	 */
	private int createHTTPConnection(String page) {
		String host = getHost(page);

		if (host.equals("")) return HTTPResults.HOST_NOT_FOUND;
		pagePath = getPagePath(page);
		if (pagePath.equals("")) return HTTPResults.PAGE_NOT_FOUND;
		http = new HTTPConnection(host);
		return 0;
	}

	/**
	 * A null data list makes a GET, otherwise a POST.
	 */
	private int customCommand(String page, java.util.List data, boolean binary){
		int result = createHTTPConnection(page);
		if (result>0) return result;
		sending = true;

		try {
			HTTPResponse rsp;

			if (data != null){
				if (!textResult.equals("")) readHiddenInputs(textResult);
				// The caller's pairs fill the first slots, and the hidden fields follow them.
				NVPair[] postData = new NVPair[hiddenFields.size() + data.size()];
				for (int i=0; i<data.size(); i++){
					postData[i]=(NVPair)data.get(i);
				}
				for (int i=0; i<hiddenFields.size(); i++){
					postData[i+data.size()]=(NVPair)hiddenFields.get(i);
				}

				rsp = http.Post(pagePath, postData);
			}
			else{
				rsp = http.Get(pagePath);
			}
			// Status 400 or above is returned as is, with the reason line in lastError; lower
			// codes give HTTPResults.OK. An IOException maps to HOST_NOT_FOUND and a module error
			// to OTHER_ERROR.
			int resultCode = rsp.getStatusCode();
			if (binary==true){
				bytedata = rsp.getData();
			}
			else{
				// An unreadable body is logged and clears textResult, so the next POST reads no
				// new hidden fields.
				try{
					textResult = rsp.getText();
				}
				catch(Exception E){Logger.addLog("chybka:"+textResult); textResult="";}
			}
			if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST){
				lastError = rsp.getReasonLine();
				Logger.addLog(textResult+"when executing "+pagePath, true);
				return resultCode;
			}
			return HTTPResults.OK;
		}
		catch (IOException ioe){
			lastError = ioe.toString();
			Logger.addLog("Http "+lastError, true);
			return HTTPResults.HOST_NOT_FOUND;
		}
		catch (ModuleException me){
			lastError = me.getMessage();
			return HTTPResults.OTHER_ERROR;
		}
		finally{
			sending = false;
		}
	}
	public byte[] getByteData(){
			return bytedata;
	}
	/**
	 * Host is the text between "://" and the next '/'; it is "" when the URL lacks "://".
	 */
	private String getHost(String url){
		String host = "";
		int i = url.indexOf("://");
		int j = url.indexOf('/', i+3);
		if (i > -1){
			if (j > i+3){
				host = url.substring(i+3, j);
			}
			else{
				host = url.substring(i);
			}
		}
		return host;
	}
	public String getLastError(){
		return lastError;
	}
	public int getPage(String page, boolean binary){
		return customCommand(page, null, binary);
	}
	public int getPage(String page){
		return customCommand(page, null, false);
	}
	/**
	 * Path starts at the first '/' after "://" and keeps any query; "" when there is none.
	 */
	private String getPagePath(String url){
		String result ="";
		int i = url.indexOf("://");
		if (i > -1){
			i = url.indexOf('/', i+3);
			if (i > -1) result = url.substring(i);
		}
		return result;
	}
	/**
	 * Returns the inside of the next tag from hiddenIndex and moves hiddenIndex past its '>'. For
	 * "ab<input x>c" from 0 it gives "input x" and leaves hiddenIndex at 11; with no '<' left it
	 * returns "" and moves hiddenIndex past the end, which stops readHiddenInputs.
	 */
	private String getTag(String text){
		int i = hiddenIndex;
		int len=text.length();
		String result="";
		while (i < len && text.charAt(i) != '<'){
			i++;
		}
		hiddenIndex=i+1;
		if (i==len) return "";
		if (text.charAt(i)=='<'){
			for (int j=i+1; j<text.length(); j++){
				if (text.charAt(j) == '>'){
					hiddenIndex=j+1;
					break;
				}
				else result=result+text.charAt(j);
			}
		}
		return result;
	}
	public String getTextResult(){
		return textResult;
	}

	public boolean isSending(){
		return sending;
	}
	public static void main(String[] args) {}

	public int postPage(String page, java.util.List data){
		return customCommand(page, data, false);
	}

	public int postPage(String page, java.util.List data, boolean binary){
		return customCommand(page, data, binary);
	}
	/**
	 * Sends data as the body with a text/xml type and its character count as length; the response
	 * text is kept only on success, and a malformed response maps to PARSE_ERROR.
	 */
	public int postXML(String page, String data){
		int result = createHTTPConnection(page);
		if (result>0) return result;
		sending = true;
		try {
			HTTPResponse rsp;
			NVPair header[] = new NVPair[2];
			header[0] = new NVPair("Content-Type", "text/xml");
			header[1] = new NVPair("Content-length", String.valueOf(data.length()));
			rsp = http.Post(pagePath, data, header);
			int resultCode = rsp.getStatusCode();
			if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST){
					lastError = rsp.getReasonLine();
					Logger.addLog(textResult+"when executing "+pagePath, true);
					return resultCode;
			}
			textResult = rsp.getText();
			return HTTPResults.OK;
		}
		catch (IOException ioe){
			lastError = ioe.toString();
			Logger.addLog("Http "+lastError, true);
			return HTTPResults.HOST_NOT_FOUND;
		}
		catch (ParseException parse){
			lastError = parse.toString();
			return HTTPResults.PARSE_ERROR;
		}
		catch (ModuleException me){
			lastError = me.getMessage();
			return HTTPResults.OTHER_ERROR;
		}
		finally{
			sending = false;
		}
	}

	/**
	 * A tag counts when it contains type, name and value, with "hidden" after "type", ignoring
	 * case. Each value is read after skipping '=' and quotes, up to the next quote, apostrophe or
	 * space. So input type="hidden" name="sid" value="42" adds the pair sid=42, and a value
	 * containing spaces keeps only its first word.
	 */
	private void readHiddenInputs(String page){

		int iType, iName, iValue, iHidden;
		// Emptied first so fields from earlier pages never mix in.
		hiddenFields.removeAll(hiddenFields);
		hiddenIndex=0;
		while (hiddenIndex < page.length()-1) {
			String str="";
			String tag = getTag(page);
			String lTag = tag.toLowerCase();
			iType = lTag.indexOf("type");
			iName = lTag.indexOf("name");
			iValue = lTag.indexOf("value");
			iHidden = lTag.indexOf("hidden");
			if (iType > -1 && iName > -1 && iValue>-1 && iHidden>iType){
				int i=iName+4;
				while (i < tag.length() && (tag.charAt(i)== '=' || tag.charAt(i)=='"' || tag.charAt(i)=='\'')) i++;
				while (i < tag.length() && tag.charAt(i)!='"' && tag.charAt(i)!=' ' && tag.charAt(i)!='\''){
					str=str+tag.charAt(i);
					i++;
				}
				String hodnota="";
				i=iValue+5;
				while (i < tag.length() && (tag.charAt(i)== '=' || tag.charAt(i)=='"' || tag.charAt(i)=='\'')) i++;
				while (i < tag.length() && tag.charAt(i)!='"' && tag.charAt(i)!=' ' && tag.charAt(i)!='\''){
					hodnota=hodnota+tag.charAt(i);
					i++;
				}
				hiddenFields.add(new NVPair(str, hodnota));
			}
		}
	}
}
