/*
 * Stand-in for the IP phone's push service, not part of TrafficInfo itself.
 * Run as: java stubs/Phone.java
 * It listens on port 8085 at /server_push.html/ServerPush, reads the form fields that the service
 * posts there, answers 200, and then asks for the pushed screen as the phone would:
 * ServerProtocol://ServerAddr:ServerPort/ProgramName?ServerContextKey=ServerContextValue.
 * The screen it gets is printed.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Phone
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(8085), 0);
		server.createContext("/server_push.html/ServerPush", Phone::push);
		server.start();
		System.out.println("Phone stand-in taking pushes on port 8085");
	}

	private static void push(HttpExchange exchange)
	{
		try
		{
			String form = new String(exchange.getRequestBody().readAllBytes());
			System.out.println("Push: " + form);
			Map<String, String> fields = new HashMap<String, String>();
			for (String pair : form.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			byte[] ok = "OK".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(ok);
			}

			URL screen = new URL(fields.get("ServerProtocol") + "://" + fields.get("ServerAddr") + ":"
					+ fields.get("ServerPort") + "/" + fields.get("ProgramName") + "?"
					+ fields.get("ServerContextKey") + "=" + fields.get("ServerContextValue"));
			try (InputStream in = screen.openStream())
			{
				System.out.println("Screen from " + screen + ":\n" + new String(in.readAllBytes()));
			}
		}
		catch (Exception e)
		{
			System.out.println("Push failed: " + e);
		}
	}
}
