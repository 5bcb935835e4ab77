package trafficinfo.webserver;

import trafficinfo.myuser.User;

public class RequestProcessor extends Thread {
	
	HttpRequest client = null;
	User user = null;
	
	public RequestProcessor(HttpRequest m, User u){
		
		this.client = m;
		user = u;
	}
	
	public void run(){
		try{
			String response = "";
			response = user.generateXML(client);
			client.respond(response);
		}catch (Exception e){
			run();
		}
	}
}
