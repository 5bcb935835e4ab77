package trafficinfo.mytrafficinfo;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import trafficinfo.regaccess.RegAccess;

/**
 * Test helper: copies the shipped program folder to target/NAME, gives it a free port, writes the
 * registry key with RegAccess.writeKey and starts TrafficInfo on it as Main does. It then talks to
 * the service over HTTP the way a phone does.
 */
public class ServiceRunner
{
	static
	{
		File root = new File("target/prefs");
		new File(root, ".systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", root.getAbsolutePath());
	}

	public final File folder;
	public final int port;
	public final TrafficInfo info;

	/**
	 * @param feed the text of bin\feed.xml, or null to keep the shipped demo feed
	 * @param configTail the config lines after the port, or null to keep the shipped ones
	 */
	public ServiceRunner(String name, boolean demo, String feed, String configTail) throws Exception
	{
		folder = new File("target/" + name).getAbsoluteFile();
		if (folder.exists())
			for (File f : folder.listFiles())
				f.delete();
		folder.mkdirs();
		for (File f : new File("program").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		try (java.net.ServerSocket s = new java.net.ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		String shipped = read("bin\\config.cfg");
		write("bin\\config.cfg", "port=" + port + "\n"
				+ (configTail == null ? shipped.substring(shipped.indexOf('\n') + 1) : configTail));
		if (feed != null)
			write("bin\\feed.xml", feed);

		info = new TrafficInfo(false, demo);
		RegAccess.writeKey("path", folder.getPath() + "/", info);
		Thread main = new Thread(info::start);
		main.setDaemon(true);
		main.start();
		waitFor(() -> info.getTrafficItemStore() != null && answers());
	}

	private boolean answers()
	{
		try
		{
			return fetch("/traff_logo.PNG").length > 0;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public String read(String name) throws IOException
	{
		return Files.readString(new File(folder, name).toPath());
	}

	/** Waits until a program file holds the text, as the feed thread writes its files apart from the test. */
	public void waitForText(String name, String text) throws InterruptedException
	{
		waitFor(() -> {
			try
			{
				return read(name).contains(text);
			}
			catch (IOException e)
			{
				return false;
			}
		});
	}

	/** Writes a program file whole, so the feed thread never reads it half-written. */
	public void write(String name, String text) throws IOException
	{
		File tmp = new File(folder, name + ".tmp");
		Files.writeString(tmp.toPath(), text);
		Files.move(tmp.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	public int items()
	{
		return info.getTrafficItemStore().size();
	}

	public byte[] fetch(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(10000);
		try (InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	public String get(String query) throws IOException
	{
		return new String(fetch("/?" + query.replace(" ", "%20")), StandardCharsets.UTF_8);
	}

	public String register(String phone) throws IOException
	{
		return get("phonenumber=" + phone + "&ipaddress=127.0.0.1");
	}

	/** Sends a command from the phone with the given form fields, each "Key=Value". */
	public String command(String phone, String command, String... fields) throws IOException
	{
		StringBuilder query = new StringBuilder("command=" + command + "&phonenumber=" + phone);
		for (String field : fields)
			query.append('&').append(field);
		return get(query.toString());
	}

	/** Repeats a command until its screen holds the expected text, as the updater works apart from requests. */
	public String commandUntil(String expected, String phone, String command, String... fields) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		String screen = command(phone, command, fields);
		while (!screen.contains(expected) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
			screen = command(phone, command, fields);
		}
		assertTrue(screen, screen.contains(expected));
		return screen;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** A TPEG document in the line layout that TrafficFeed reads. */
	public static String feed(String generationTime, String... messages)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tpeg_document generation_time=\"" + generationTime
				+ "\">\n" + String.join("", messages) + "</tpeg_document>\n";
	}

	public static String message(String id, String severity, String summary, String town, String road,
			String junction)
	{
		return "<tpeg_message>\n<road_traffic_message message_id=\"" + id
				+ "\" message_generation_time=\"2026-12-17T08:15:00+00:00\" start_time=\"2026-12-17T07:45:00+00:00\""
				+ " stop_time=\"2026-12-17T10:00:00+00:00\" severity_factor=\"" + severity + "\">\n"
				+ "<summary lang=\"en\">" + summary + "</summary>\n"
				+ "<performance network_performance=\"rtm33_4\"/>\n"
				+ "<location_descriptor descriptor_type=\"loc3_24\" descriptor=\"" + town + "\"/>\n"
				+ "<location_descriptor descriptor_type=\"loc3_7\" descriptor=\"" + road + "\"/>\n"
				+ (junction == null ? "" : "<location_descriptor descriptor_type=\"loc3_32\" descriptor=\"" + junction + "\"/>\n")
				+ "<direction direction_type=\"loc2_1\"/>\n</road_traffic_message>\n</tpeg_message>\n";
	}
}
