package trafficinfo.webserver;

import java.io.IOException;

import trafficinfo.myuser.User;

public class RequestProcessor extends Thread {
	
	HttpRequest client = null;
	User user = null;
	
	public RequestProcessor(HttpRequest client, User user){
		
		this.client = client;
		this.user = user;
	}
	
	public void run(){
		try{
			String response = "";
			response = user.generateXML(client);
			client.respond(response);
		}catch (Exception e){
			// A request that fails is not tried again: its connection is closed unanswered.
			e.printStackTrace();
			try {
				client.response.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
}
