/*
 * Stand-in for the traffic feed provider, not part of TrafficInfo itself.
 * Run as: java stubs/FeedServer.java PORT FILE
 * It answers every GET with the current content of FILE (a TPEG document), so editing the file is
 * how a feed update is tried. A request sent to it as an HTTP proxy (an absolute URL in the request
 * line) gets the same answer, so the config's proxy lines can be tried with it too.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer
{
	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		Path file = Path.of(args[1]);
		ServerSocket server = new ServerSocket(port);
		System.out.println("Feed stand-in serving " + file + " on port " + port);
		while (true)
		{
			try (Socket client = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String requestLine = in.readLine();
				String header;
				while ((header = in.readLine()) != null && header.length() > 0)
				{
				}
				System.out.println(requestLine);
				byte[] body = Files.readAllBytes(file);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes());
				out.write(body);
				out.flush();
			}
			catch (Exception e)
			{
				System.out.println("Request failed: " + e);
			}
		}
	}
}
