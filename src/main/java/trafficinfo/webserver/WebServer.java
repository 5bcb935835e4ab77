package trafficinfo.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import trafficinfo.xml.XmlGenerator;

public class WebServer{

	private int port = -1;
	private ServerSocket server = null;
	
	public WebServer(int p){
		if (p > 0)
			port = p;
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
		HttpRequest m=null;

		// Get the socket to our current user
		Socket t = Incoming();
		
		if (t != null){

			// If we have data from this user parse it
			String temp = readAll(t);
			System.out.println(temp);
			m = new HttpRequest("GET",t);	
			parseAddParameters(temp,m);
			
		} else
			System.out.println("An error occurred when reading from client.");
		return m;
	}
	
	private String readAll(Socket t){
		
		String line = "";
		try {
			InputStreamReader incoming = new InputStreamReader(t.getInputStream());
			BufferedReader trans = new BufferedReader(incoming);
			// Read the socket stream until we receive the GET request line, or the stream ends.
			while (line != null && !line.startsWith("GET")){
				line = trans.readLine();
			}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return line;
	}
	
	private void parseAddParameters(String m,HttpRequest h){
		
		try{

			if (m.contains("?")){
				// First we get the position of our desired parameters.
				int searchStart = 0;
				int startOfParameters = m.indexOf("/");
				
				if (startOfParameters != -1){
					String getArg = m.substring(startOfParameters+1);
					// Crop to ?<Param> for GET
					if (getArg.contains("?"))
						getArg = getArg.substring(getArg.indexOf("?")+1);
					int ampersand = 0;
					// Found the ? Start getting parameters
					while ((searchStart = getArg.indexOf("="))!=-1){
						String Name = getArg.substring(0,searchStart);
						getArg = getArg.substring(searchStart+1);
						searchStart = 0;
						String Value = getArg;
						if ((ampersand = Value.indexOf("&")) != -1){
							Value = Value.substring(searchStart,Value.indexOf("&"));
							getArg = getArg.substring(ampersand+1);
						} else {
							Value = Value.substring(searchStart,Value.indexOf(" "));
						}
						h.AddParameter(XmlGenerator.insertSpace(Name),XmlGenerator.insertSpace(Value));
					}		
				}
			} else {
				StringTokenizer st = new StringTokenizer(m,"/");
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
				h.AddParameter("Image",imageName);
			}
		} catch (Exception e){
		}
	}
}
