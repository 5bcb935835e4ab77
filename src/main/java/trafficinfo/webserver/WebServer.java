/*
 * Accepts connections on one port and turns each one into an HttpRequest. getRequest blocks in
 * accept, reads lines until the one starting with GET, and parses that line's parameters into the
 * request. Initialise must succeed first; without a bound server, getRequest gets no socket and
 * returns null.
 */
package trafficinfo.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import trafficinfo.xml.XmlGenerator;

public class WebServer{

	/**
	 * Stays -1 when the constructor gets a port of zero or less.
	 */
	private int port = -1;
	private ServerSocket server = null;
	
	public WebServer(int port){
		if (port > 0)
			this.port = port;
	}
	
	public boolean Initialise(){
		
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			
			e.printStackTrace();
			server = null;
		}
		if (server != null)
			return true;
		return false;
	}
	
	private Socket Incoming(){
		
		Socket incoming = null;
		if (server != null){
			try {
				incoming = server.accept();
			} catch (IOException e) {
				
				e.printStackTrace();
				incoming = null;
			}
		}
		return incoming;
	}
	
	public HttpRequest getRequest(){
		HttpRequest request=null;

		// Get the socket to our current user
		Socket socket = Incoming();
		
		if (socket != null){

			// If we have data from this user parse it
			String requestLine = readAll(socket);
			System.out.println(requestLine);
			request = new HttpRequest("GET",socket);	
			parseAddParameters(requestLine,request);
			
		} else
			System.out.println("An error occurred when reading from client.");
		return request;
	}
	
	/**
	 * Returns the first line starting with GET, or null if the stream ends first. A null then
	 * makes parsing fail inside its catch, leaving the request with no parameters.
	 */
	private String readAll(Socket socket){
		
		String line = "";
		try {
			InputStreamReader incoming = new InputStreamReader(socket.getInputStream());
			BufferedReader reader = new BufferedReader(incoming);
			// Read the socket stream until we receive the GET request line, or the stream ends.
			while (line != null && !line.startsWith("GET")){
				line = reader.readLine();
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return line;
	}
	
	private void parseAddParameters(String requestLine,HttpRequest request){
		
		try{

			if (requestLine.contains("?")){
				// First we get the position of our desired parameters.
				int searchStart = 0;
				// E.g. "GET /?command=GetAlert*123&x=1 HTTP/1.1" is cut after the first '/' and
				// then after '?', leaving "command=GetAlert*123&x=1 HTTP/1.1".
				int startOfParameters = requestLine.indexOf("/");
				
				if (startOfParameters != -1){
					String getArg = requestLine.substring(startOfParameters+1);
					// Crop to ?<Param> for GET
					if (getArg.contains("?"))
						getArg = getArg.substring(getArg.indexOf("?")+1);
					int ampersand = 0;
					// Found the ? Start getting parameters
					while ((searchStart = getArg.indexOf("="))!=-1){
						String name = getArg.substring(0,searchStart);
						getArg = getArg.substring(searchStart+1);
						searchStart = 0;
						String value = getArg;
						if ((ampersand = value.indexOf("&")) != -1){
							value = value.substring(searchStart,value.indexOf("&"));
							getArg = getArg.substring(ampersand+1);
						} else {
							value = value.substring(searchStart,value.indexOf(" "));
						}
						request.AddParameter(XmlGenerator.insertSpace(name),XmlGenerator.insertSpace(value));
					}		
				}
			} else {
				// Without '?', the request is for an image. Tokens split on '/' are scanned for
				// one containing .PNG in upper case only, so "GET /MAP.PNG HTTP/1.1" gives
				// MAP.PNG. If no token has it, nextToken throws and no Image parameter is added.
				StringTokenizer st = new StringTokenizer(requestLine,"/");
				boolean ok = true;
				String temp = "";
				while (ok){
					temp = st.nextToken();
					if (temp.contains(".PNG"))
						ok = false;
				}
				int x = temp.indexOf(".PNG");
				String imageName = "";
				if (x != -1)
					imageName = temp.substring(0,x+4);
				request.AddParameter("Image",imageName);
			}
		} catch (Exception e){
		}
	}
}
