/*
 * Drives the feed thread through whole feeds and checks what lands in the item store. One test
 * reads a single demo message and checks that its coded attributes come back as words written to
 * items.txt. The other serves changing feeds through a local HTTP server configured as the proxy.
 * It steps through an unchanged generation time, shrinking feeds and an unreadable message,
 * waiting on the store or a file at each step because the feed thread runs apart from the test.
 */
package trafficinfo.mytrafficinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import trafficinfo.dataobjects.TrafficItem;
import trafficinfo.dataobjects.TrafficItemStore;

public class TrafficFeedTest
{
	private static final String[] MESSAGES = new String[6];
	static
	{
		for (int i = 0; i < 6; i++)
			MESSAGES[i] = ServiceRunner.message("" + i, "rtm31_2", "M" + i + " northbound, queue " + i + ".",
					"County " + i, "M" + i, null);
	}

	/** The severities of the store's items, read while the feed thread cannot rebuild it. */
	private static List<String> severities(ServiceRunner service) throws InterruptedException
	{
		TrafficItemStore store = service.info.getTrafficItemStore();
		List<String> result = new ArrayList<String>();
		// Holding the store's semaphore keeps the size and each index steady while the loop reads
		// them.
		store.getSemaphore().acquire();
		for (int i = 0; i < store.size(); i++)
			result.add(store.get(i).getTrafficItem().getSeverity());
		store.getSemaphore().release();
		return result;
	}

	@Test
	public void demoFeedItemsHaveTheirCodesInWords() throws Exception
	{
		ServiceRunner service = new ServiceRunner("demofeed", true, ServiceRunner.feed("2026-12-17T08:20:00+00:00",
				ServiceRunner.message("1", "rtm31_2", "M6 southbound at J10, accident.", "West Midlands", "M6",
						"Junction 10")), null);
		ServiceRunner.waitFor(() -> service.items() == 1);

		TrafficItem item = service.info.getTrafficItemStore().get(0).getTrafficItem();
		assertEquals("severe", item.getSeverity());
		assertEquals("queuing", item.getTrafficType());
		assertEquals("northbound", item.getDirection());
		assertEquals("17/12/2026 07:45", item.getStartTime());
		assertEquals("17/12/2026 10:00", item.getEndTime());
		assertEquals("M6", item.getRoadName());
		assertEquals("Junction 10", item.getRoadJunction());
		assertEquals("West Midlands", item.getTownCounty());
		// The feed thread writes items.txt on its own schedule, so the test waits for the item's
		// text rather than reading the file once.
		service.waitForText("bin\\items.txt", item.toString());
		// The shipped config has proxy lines, but says not to use them.
		assertNull(service.info.getConfig().getProxyAddress());
	}

	@Test
	public void liveFeedThroughTheProxySkipsUnchangedFeedsAndClearsVanishedItems() throws Exception
	{
		AtomicReference<String> feed = new AtomicReference<String>(
				ServiceRunner.feed("2026-12-17T08:00:00+00:00", MESSAGES));
		AtomicInteger requests = new AtomicInteger();
		// The config below names this server as the proxy, so feed passes arrive here. Each answer
		// is the current value of feed and adds one to the request count.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			byte[] body = feed.get().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			requests.incrementAndGet();
		});
		proxy.start();
		try
		{
			// This is not demo mode; the tail replaces everything in config.cfg after the port
			// line.
			ServiceRunner service = new ServiceRunner("livefeed", false, null, "feed=http://tpeg.feed/tpeg.xml\n"
					+ "refreshInterval=200\nuseProxy=true\nproxyAddress=127.0.0.1\nproxyPort="
					+ proxy.getAddress().getPort() + "\n");
			ServiceRunner.waitFor(() -> service.items() == 6);
			assertEquals("127.0.0.1", service.info.getConfig().getProxyAddress());

			// The same generation_time: the pass is skipped, whatever the feed now holds.
			feed.set(ServiceRunner.feed("2026-12-17T08:00:00+00:00", MESSAGES[0]));
			int seen = requests.get();
			// Two more requests mean at least one whole pass began after the set, so a count still
			// at six shows that pass was skipped.
			ServiceRunner.waitFor(() -> requests.get() >= seen + 2);
			assertEquals(6, service.items());

			// Four of six vanish, so the store shrank to less than half: they come back cleared.
			feed.set(ServiceRunner.feed("2026-12-17T08:10:00+00:00", MESSAGES[0], MESSAGES[1]));
			// The four vanished items stay in the store with their severity prefixed as cleared,
			// so the count holds at six.
			ServiceRunner.waitFor(() -> {
				try
				{
					return severities(service).stream().filter(s -> s.equals("[CLEARED] severe")).count() == 4;
				}
				catch (InterruptedException e)
				{
					return false;
				}
			});
			assertEquals(6, service.items());

			// Two of six vanish: nothing is re-added.
			feed.set(ServiceRunner.feed("2026-12-17T08:20:00+00:00", MESSAGES[0], MESSAGES[1], MESSAGES[2],
					MESSAGES[3]));
			// Messages 2 and 3 return with their plain severity, and messages 4 and 5 leave the
			// store.
			ServiceRunner.waitFor(() -> service.items() == 4);
			assertEquals(List.of("severe", "severe", "severe", "severe"), severities(service));

			// A pass that fails on a malformed message gives the store's permit back.
			feed.set(ServiceRunner.feed("2026-12-17T08:30:00+00:00", MESSAGES[0].replace("2026-12-17T07:45:00+00:00", "soon")));
			service.waitForText("bin\\log.txt", "Error connecting to feed");
			assertTrue(service.info.getTrafficItemStore().getSemaphore().tryAcquire(5, TimeUnit.SECONDS));
			service.info.getTrafficItemStore().getSemaphore().release();
		}
		finally
		{
			proxy.stop(0);
		}
	}
}
