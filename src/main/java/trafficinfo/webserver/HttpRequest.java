/*
 * Wraps one accepted client socket and the parameters parsed from its request line. Callers fill
 * the table with AddParameter, read it with getParameter, then answer once with respond. The
 * String form sends an XML body and the byte form a PNG, each after a 200 header from
 * GenerateHttpHeader. Each form closes the stream, and with it the socket. sendHeader and
 * endHeader write status headers with CRLF endings to the buffered stream made in the constructor,
 * which respond does not use.
 */
package trafficinfo.webserver;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class HttpRequest {
	
	public String requestType = null;
	public Hashtable<String,String> Parameters = null;
	/**
	 * Public so that callers can close the connection without answering.
	 */
	public Socket response = null;
	private DataOutputStream out = null;
	private static final String CRLF = "\r\n";
	/**
	 * Header dates are formatted in GMT, with English day and month names from Locale.UK.
	 */
	private TimeZone gmtZone = TimeZone.getTimeZone("GMT");
	SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.UK);
	
	public HttpRequest(String requestType, Socket response){
		
		this.requestType = requestType;
		Parameters = new Hashtable<String,String>();
		this.response = response;
		try {
			// If the output stream cannot be obtained, out stays null and only the trace is
			// printed.
			this.out = new DataOutputStream(new BufferedOutputStream(response.getOutputStream()));
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	public void AddParameter(String name, String value){
		
		try{
			
			// A null name or value makes Hashtable.put throw, and the catch drops that parameter
			// silently.
			Parameters.put(name,value);
		} catch (Exception e) {}
	}

	public Hashtable<String,String> getParameters(){
		
		return Parameters;
	}
	
	public Enumeration<String> getParameterNames(){
		
		return Parameters.keys();
	}

	public String getParameter(String name){
		
		String thisParam = null;
		try{
			
			// Returns null when the name was never added. Hashtable.get throws on a null name, and
			// the catch turns that into null as well.
			thisParam = Parameters.get(name);
		} catch (Exception e) {}
		return thisParam;
	}
	
	public void respond(String message){
		
		OutputStream outStream = null;
		try {
			outStream = response.getOutputStream();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		OutputStreamWriter out = new OutputStreamWriter(outStream);

	    try {			
			out.write(GenerateHttpHeader(message)+message);
			out.flush();
			// Long bodies wait length/10 ms before the close, e.g. 5000 characters wait 500 ms.
			if (message.length() > 2500)
				Thread.sleep(message.length()/10);
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			try {
				// Closing the writer closes the socket's stream, and so the socket itself.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Header for image bytes; the Content-Length is the array length.
	 */
	public String GenerateHttpHeader(byte[] buffer){
		
    	StringBuffer sb = new StringBuffer();
    	sb.append("HTTP/1.1 200 OK\n");
    	sb.append("Content-Type: image/png\n");
		sb.append("Content-Length: "+String.valueOf(buffer.length)+"\n");
		Date date = new Date();
		sdf.setTimeZone(gmtZone);
		sb.append("Date: "+sdf.format(date)+"\n");
		sb.append("Connection: close\n\n");
    	
		return sb.toString();
    }
	
	public void respond(byte[] message){
		
		OutputStream outStream = null;
		try {
			outStream = response.getOutputStream();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		DataOutputStream out = new DataOutputStream(outStream);

	    try {	
	    	// writeBytes keeps only the low byte of each character, which is enough because the
	    	// header is ASCII.
	    	out.writeBytes(GenerateHttpHeader(message));
			out.write(message);
			out.flush();
			// Every image response waits 200 ms before the stream, and so the socket, is closed.
			Thread.sleep(200);
			
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the status line, then the length and type. The caller still needs endHeader for the
	 * blank line that ends the header.
	 */
	private void sendHeader(int rCode, String contentType, long contentLength) throws IOException
	{
		sendHeader(rCode);
		String tmp = "Content-Length: " + String.valueOf(contentLength) + CRLF;
		out.write(tmp.getBytes(), 0, tmp.length());
		tmp = "Content-Type: " + contentType + CRLF;
		out.write(tmp.getBytes(), 0, tmp.length());
		return;
	}

	private String sendHeader(int rCode) throws IOException
	{
		String err;
		String tmp;

		switch (rCode)
			{
			case 200: err = "200 OK"; break;
			case 202: err = "202 Accepted"; break;
			case 300: err = "300 Ambiguous"; break;
			case 301: err = "301 Moved Permanently"; break;
			case 400: err = "400 Bad Request"; break;
			case 401: err = "401 Denied"; break;
			case 403: err = "403 Forbidden"; break;
			case 404: err = "404 Not Found"; break;
			case 405: err = "405 Bad Method"; break;
			case 413: err = "413 Request Entity Too Large"; break;
			case 415: err = "415 Unsupported Media"; break;
			case 501: err = "501 Not Implemented"; break;
			case 502: err = "502 Bad Gateway"; break;
			case 504: err = "504 Gateway Timeout"; break;
			case 505: err = "505 HTTP Version Not Supported"; break;
			// Any code not listed is sent as 500.
			default:  err = "500 Internal Server Error"; break;
			}

		tmp = "HTTP/1.1 " + err + CRLF;
		out.write(tmp.getBytes(), 0, tmp.length());

		// A 501 also tells the client that GET is the allowed method.
		if (rCode == 501) {
			tmp = "Allow: GET" + CRLF;
			out.write(tmp.getBytes(), 0, tmp.length());
		}
		return err;
	}

	private void endHeader() throws IOException
	{
		out.write(CRLF.getBytes(), 0, CRLF.length());
		return;
	}
	
	public String GenerateHttpHeader(String data){
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append("HTTP/1.1 200 OK\n");
    	sb.append("Content-Type: application/xml\n");
		// The length in bytes as the response writer encodes them, not in characters.
		sb.append("Content-Length: "+String.valueOf(data.getBytes().length)+"\n");
		Date date = new Date();
		sdf.setTimeZone(gmtZone);
		sb.append("Date: "+sdf.format(date)+"\n");
		sb.append("Connection: close\n\n");
    	
		return sb.toString();
    }
}
