/*
 * Starts one demo service and plays the phone with a local HTTP server on port 8085. The server
 * takes each push, fetches the pushed screen from the service by its command and queues it for the
 * test. Pushes whose form names another service port are ignored. Tests cover a save confirmation,
 * an alert for a new feed item, and saves answered with no phone listening.
 */
package trafficinfo.myuser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import trafficinfo.mytrafficinfo.ServiceRunner;

/** Pushes to the phone, with the test taking them on the phone's port 8085. */
public class PushTest
{
	private static ServiceRunner service;

	@BeforeClass
	public static void start() throws Exception
	{
		service = new ServiceRunner("push", true, null, "feed=unused\nrefreshInterval=200\nuseProxy=false\n");
		ServiceRunner.waitFor(() -> service.items() == 7);
	}

	/**
	 * Takes each push for this service as the phone does, answers 200, fetches the pushed screen
	 * and queues it behind the command it was pushed with.
	 */
	private static HttpServer phone(BlockingQueue<String> screens) throws Exception
	{
		HttpServer phone = HttpServer.create(new InetSocketAddress(8085), 0);
		phone.createContext("/server_push.html/ServerPush", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes());
			// Length -1 sends the 200 with no body, and the exchange is closed before the screen
			// is fetched from the service.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			if (form.contains("&ServerPort=" + service.port + "&"))
			{
				// 19 is the length of ServerContextValue=, so the command is the rest of the form
				// after that field.
				String command = form.substring(form.indexOf("ServerContextValue=") + 19);
				screens.add(command + " " + service.get("command=" + command));
			}
		});
		phone.start();
		return phone;
	}

	private static String next(BlockingQueue<String> screens, String command) throws Exception
	{
		String screen;
		// Pushes for other commands, including leftovers from earlier tests, are skipped. A 15
		// second poll that comes back empty ends the wait with a failure.
		do
			screen = screens.poll(15, TimeUnit.SECONDS);
		while (screen != null && !screen.startsWith(command + " "));
		assertNotNull("no push " + command, screen);
		return screen;
	}

	private static String saveFilter(String phone, String name) throws Exception
	{
		return service.command(phone, "SaveFilter", "prevFilterName=null", "FilterName=" + name, "Severity=*",
				"TownCounty=*", "RoadName=*", "JunctionName=*");
	}

	@Test
	public void savingAFilterPushesItsConfirmation() throws Exception
	{
		BlockingQueue<String> screens = new LinkedBlockingQueue<String>();
		HttpServer phone = phone(screens);
		try
		{
			service.register("8001");
			saveFilter("8001", "All");
			String screen = next(screens, "GETPUSH*8001");
			assertTrue(screen.contains("Type=\"CONFIRMATION\"") && screen.contains("The Filter has been saved."));
		}
		finally
		{
			phone.stop(0);
		}
	}

	@Test
	public void aNewItemMatchingAnAppliedAlertIsPushedAsATrafficAlert() throws Exception
	{
		BlockingQueue<String> screens = new LinkedBlockingQueue<String>();
		HttpServer phone = phone(screens);
		try
		{
			service.register("8002");
			saveFilter("8002", "All");
			service.command("8002", "SaveAlert2", "AlertName=Any", "Severity=null", "TownCounty=null",
					"RoadName=null", "JunctionName=null", "prevAlertName=null", "time1=", "time2=", "AlertType=0");
			service.command("8002", "alert0");

			// This adds one message to the shipped feed and moves the generation time forward. A
			// pass with an unchanged time skips the feed, so without the new time the wait for
			// eight items would not end.
			String feed = Files.readString(Path.of("program/bin\\feed.xml"));
			service.write("bin\\feed.xml", feed.replace("2026-12-17T08:20:00", "2026-12-17T08:40:00").replace(
					"</tpeg_document>", ServiceRunner.message("2001", "rtm31_3", "M5 southbound at J4, new queue.",
							"Worcestershire", "M5", null) + "</tpeg_document>"));
			ServiceRunner.waitFor(() -> service.items() == 8);
			// The filter is applied only once the eighth item is stored, with the alert already
			// applied by alert0. The pushed screen then names the new message with the medium
			// icon.
			service.command("8002", "ApplyingFilters", "filter0=applied");

			String screen = next(screens, "GetAlert*8002");
			assertTrue(screen.contains("<Title>Traffic Alert!</Title>") && screen.contains("M5 southbound at J4"));
			assertTrue(screen.contains("/medium.PNG"));
		}
		finally
		{
			phone.stop(0);
		}
	}

	@Test
	public void withNoPhoneListeningSavesAreStillAnswered() throws Exception
	{
		service.register("8003");
		assertTrue(saveFilter("8003", "One").contains("<Title>My Filters</Title>"));
		assertTrue(saveFilter("8003", "Two").contains("<Title>My Filters</Title>"));
	}
}
