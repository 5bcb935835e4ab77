/*
 * Starts one service for the whole class and drives each phone screen with the query strings a
 * phone sends, checking the returned screen XML for titles, keys and labels. The helpers fill the
 * fixed form fields each save command needs. Because the updater builds My Traffic apart from
 * requests, views that depend on it go through commandUntil, which retries.
 */
package trafficinfo.myuser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import trafficinfo.mytrafficinfo.ServiceRunner;

/**
 * The phone's screens, each job through HTTP requests as a phone sends them, on one service in
 * demo mode whose feed has 58 items. Every test has a phone number of its own.
 */
public class PhoneScreensTest
{
	private static ServiceRunner service;

	@BeforeClass
	public static void start() throws Exception
	{
		// Three distinct items with different severity codes, towns, roads and junctions come
		// first. Then 55 filler items on roads B404 to B4058 in one county make 58, so results run
		// past one page of 50.
		List<String> messages = new ArrayList<String>();
		messages.add(ServiceRunner.message("1", "rtm31_2", "M6 southbound between J10 and J9 near Walsall, accident.",
				"West Midlands", "M6", "Junction 10"));
		messages.add(ServiceRunner.message("2", "rtm31_3", "M60 clockwise at J12 near Eccles, queues.",
				"Greater Manchester", "M60", "Junction 12"));
		messages.add(ServiceRunner.message("3", "rtm31_4", "A34 northbound in Oxford, roadworks.", "Oxfordshire",
				"A34", null));
		for (int i = 4; i <= 58; i++)
			messages.add(ServiceRunner.message("" + i, "rtm31_5", "B40" + i + " roadworks number " + i + ".",
					"Testshire", "B40" + i, null));
		service = new ServiceRunner("screens", true,
				ServiceRunner.feed("2026-12-17T08:20:00+00:00", messages.toArray(new String[0])), null);
		ServiceRunner.waitFor(() -> service.items() == 58);
	}

	/**
	 * prevName is the filter being edited, or the text null for a new one; star in a field matches
	 * any value, as the search tests show.
	 */
	private static String saveFilter(String phone, String prevName, String name, String road, String town)
			throws Exception
	{
		return service.command(phone, "SaveFilter", "prevFilterName=" + prevName, "FilterName=" + name,
				"Severity=*", "TownCounty=" + town, "RoadName=" + road, "JunctionName=*");
	}

	/**
	 * This is the first step of the two-step alert save: the criteria fields are filled, and the
	 * time and type fields hold the text null.
	 */
	private static String saveAlert1(String phone, String name, String prevName) throws Exception
	{
		return service.command(phone, "SaveAlert1", "AlertName=" + name, "Severity=severe", "TownCounty=*",
				"RoadName=M6", "JunctionName=*", "prevAlertName=" + prevName, "time1=null", "time2=null",
				"AlertType=null");
	}

	/**
	 * In the second step the criteria fields hold the text null, except the road. A start of HH:MM
	 * with an empty end is stored as the whole day, as a test below checks.
	 */
	private static String saveAlert2(String phone, String name, String prevName, String time1, String time2,
			String type) throws Exception
	{
		return service.command(phone, "SaveAlert2", "AlertName=" + name, "Severity=null", "TownCounty=null",
				"RoadName=M6", "JunctionName=null", "prevAlertName=" + prevName, "time1=" + time1, "time2=" + time2,
				"AlertType=" + type);
	}

	private static String saveSettings(String phone, String interval, String backup, String restore)
			throws Exception
	{
		return service.command(phone, "SaveSettings", "RefreshInterval=" + interval, "Backup=" + backup,
				"Restore=" + restore);
	}

	private static String search(String phone, String town, String road, String junction) throws Exception
	{
		return service.command(phone, "Search", "TownCounty=" + town, "RoadName=" + road,
				"JunctionName=" + junction);
	}

	@Test
	public void menusAndBack() throws Exception
	{
		service.register("9001");
		assertTrue(service.command("9001", "MainMenu").contains("<Title>Main Menu</Title>"));
		assertTrue(service.command("9001", "MyAlerts").contains("<Title>My Alerts</Title>"));
		assertTrue(service.command("9001", "MyFilters").contains("<Title>My Filters</Title>"));
		assertTrue(service.command("9001", "Back").contains("<Title>My Alerts</Title>"));
		assertTrue(service.command("9001", "ShowSplash").contains("Version 1.2.1"));

		// A request with no GET line is answered with the error screen.
		try (Socket socket = new Socket("127.0.0.1", service.port))
		{
			socket.setSoTimeout(10000);
			// The request has a POST line and an empty header block. The output is then shut down,
			// so the service sees the end of the request and answers.
			socket.getOutputStream().write("POST / HTTP/1.0\r\n\r\n".getBytes());
			socket.shutdownOutput();
			assertTrue(new String(socket.getInputStream().readAllBytes()).contains("A Fatal Error has occurred"));
		}
	}

	@Test
	public void searchByTownRoadAndJunctionWithPaging() throws Exception
	{
		String phone = "9002";
		service.register(phone);
		assertTrue(service.command(phone, "SearchTraffic").contains("Key=\"JunctionName\""));
		// With no search yet the request fails, and its connection is closed at once.
		IOException closed = assertThrows(IOException.class, () -> service.command(phone, "SearchTRAF0"));
		// A read timeout is also an IOException, so ruling it out shows the connection was closed
		// rather than left hanging.
		assertFalse(closed instanceof SocketTimeoutException);

		// Town and road match regardless of case, and an empty town acts like star.
		String town = search(phone, "oxford", "*", "*");
		assertTrue(town.contains("Results (1-1 of 1)") && town.contains("A34 northbound"));
		String road = search(phone, "", "m6", "*");
		assertTrue(road.contains("Results (1-1 of 1)") && road.contains("M6 southbound"));
		// Junction 9 finds the M6 item even though its junction field is Junction 10, while 11
		// finds nothing.
		assertTrue(search(phone, "*", "M6", "9").contains("Results (1-1 of 1)"));
		assertTrue(search(phone, "*", "M6", "11").contains("There are no traffic incidents found"));
		// B404 has no junction, so the junction does not rule it out, whatever the items before it.
		assertTrue(search(phone, "*", "B404", "5").contains("Results (1-1 of 1)"));

		// With 50 per page, More from Start=0 shows 51-58, ending at SearchTRAF57 because indexes
		// count from zero. Less from Start=50 goes back one page; from the first page it returns
		// to the search criteria.
		assertTrue(search(phone, "*", "*", "*").contains("<Title>Results (1-50 of 58)</Title>"));
		String more = service.command(phone, "MoreSearchResults", "Start=0");
		assertTrue(more.contains("<Title>Results (51-58 of 58)</Title>") && more.contains("\"SearchTRAF57\""));
		assertTrue(service.command(phone, "LessSearchResults", "Start=50").contains("Results (1-50 of 58)"));
		assertTrue(service.command(phone, "LessSearchResults", "Start=0").contains("Search Traffic Criteria"));

		// SearchTRAF0 is the first result of the last search, the M6 item. Its detail shows the
		// severity in capitals and the road with its junction.
		String item = service.command(phone, "SearchTRAF0");
		assertTrue(item.contains("<Title>Last Updated: 17/12/2026 08:15</Title>"));
		assertTrue(item.contains("<Text>SEVERE</Text>") && item.contains("<Text>M6 (Junction 10)</Text>"));
	}

	@Test
	public void myTrafficShowsOnlyItemsOfAppliedFilters() throws Exception
	{
		String phone = "9003";
		service.register(phone);
		// A saved filter starts applied, as ApplyFilters shows in the filter test, so My Traffic
		// fills once the updater has run.
		saveFilter(phone, "null", "Walsall", "M6", "*");
		String view = service.commandUntil("View Traffic (1-1 of 1)", phone, "ViewTraffic");
		// M60 contains the text M6, so its absence shows the road is matched whole.
		assertTrue(view.contains("M6 southbound") && !view.contains("M60"));
		assertTrue(service.command(phone, "ViewTRAF0").contains("<Text>M6 (Junction 10)</Text>"));

		// filter0 flips the only filter to unapplied, so My Traffic empties on the updater's next
		// run.
		service.command(phone, "filter0");
		service.commandUntil("There are no traffic incidents to report", phone, "ViewTraffic");
	}

	@Test
	public void moreOnMyTrafficShowsTheNextPageOfMyTraffic() throws Exception
	{
		String phone = "9004";
		service.register(phone);
		saveFilter(phone, "null", "Everything", "*", "*");
		service.commandUntil("View Traffic (1-50 of 58)", phone, "ViewTraffic");

		String more = service.command(phone, "MoreViewResults", "Start=0");
		assertTrue(more.contains("<Title>View Traffic (51-58 of 58)</Title>") && more.contains("\"ViewTRAF57\""));
		assertTrue(service.command(phone, "ViewTRAF57").contains("B4058 roadworks number 58."));
		assertTrue(service.command(phone, "LessViewResults", "Start=50").contains("View Traffic (1-50 of 58)"));
	}

	@Test
	public void filtersAreCreatedEditedAppliedAndDeleted() throws Exception
	{
		String phone = "9005";
		service.register(phone);
		assertTrue(service.command(phone, "CreateNewFilter").contains("Key=\"FilterName\""));
		// An empty name and a name already in use are refused with their own messages. No filter1
		// entry appears, so only one filter exists.
		assertTrue(saveFilter(phone, "null", "Roads", "M6", "*").contains("<Title>My Filters</Title>"));
		assertTrue(saveFilter(phone, "null", "", "M1", "*").contains("You must enter a Filter name."));
		assertTrue(saveFilter(phone, "null", "Roads", "M1", "*").contains("The Filter name already exists."));
		String list = service.command(phone, "ApplyFilters");
		assertTrue(list.contains("[X] Roads") && !list.contains("\"filter1\""));

		// Editing is keyed by the previous name. An empty new name is refused and the filter stays
		// Roads, while a new name replaces it in place instead of adding one.
		assertTrue(service.command(phone, "EditFilter").contains("\"EditingFilter0\""));
		assertTrue(service.command(phone, "EditingFilter0").contains("<Text>M6</Text>"));
		assertTrue(saveFilter(phone, "Roads", "", "M60", "*").contains("You must enter a Filter name."));
		assertTrue(service.command(phone, "ApplyFilters").contains("[X] Roads"));
		saveFilter(phone, "Roads", "Manchester", "M60", "*");
		list = service.command(phone, "ApplyFilters");
		assertTrue(list.contains("[X] Manchester") && !list.contains("Roads"));

		// filter0 flips the mark on one filter, while ApplyingFilters sets it from the form value
		// applied or notapplied.
		assertTrue(service.command(phone, "filter0").contains("[  ] Manchester"));
		assertTrue(service.command(phone, "ApplyingFilters", "filter0=applied").contains("<Title>My Filters</Title>"));
		assertTrue(service.command(phone, "ApplyFilters").contains("[X] Manchester"));
		service.command(phone, "ApplyingFilters", "filter0=notapplied");
		assertTrue(service.command(phone, "ApplyFilters").contains("[  ] Manchester"));

		saveFilter(phone, "null", "Second", "A34", "*");
		// DeleteFilter0 removes the first filter at once, leaving Second as filter0.
		// DeletingFilters then removes each filter whose field is checked.
		String left = service.command(phone, "DeleteFilter0");
		assertTrue(left.contains("Second") && !left.contains("Manchester"));
		service.command(phone, "DeletingFilters", "filter0=checked");
		assertTrue(service.command(phone, "ApplyFilters").contains("You have no filters to apply"));
	}

	@Test
	public void alertsAreCreatedInTwoStepsEditedAppliedAndDeleted() throws Exception
	{
		String phone = "9006";
		service.register(phone);
		assertTrue(service.command(phone, "CreateNewAlert").contains("Key=\"AlertName\""));
		// SaveAlert1 answers with the time screen. The second step, with a start of HH:MM and an
		// empty end, is stored as 00:00 to 23:59.
		assertTrue(saveAlert1(phone, "Morning", "null").contains("<Text>HH:MM</Text>"));
		assertTrue(saveAlert2(phone, "Morning", "null", "HH:MM", "", "0").contains("<Title>My Alerts</Title>"));
		String saved = service.command(phone, "EditingAlert0");
		assertTrue(saved.contains("<Value>00:00</Value>") && saved.contains("<Value>23:59</Value>"));

		assertTrue(saveAlert1(phone, "", "null").contains("You must enter an Alert name."));
		assertTrue(saveAlert1(phone, "Morning", "null").contains("The Alert name already exists."));
		// A time not in HH:MM form is refused, and Evening is not saved, since no alert1 entry is
		// listed.
		assertTrue(saveAlert2(phone, "Evening", "null", "soon", "", "1").contains("Invalid time entered."));
		String list = service.command(phone, "ApplyAlerts");
		assertTrue(list.contains("[  ] Morning") && !list.contains("\"alert1\""));

		assertTrue(service.command(phone, "EditAlert").contains("\"EditingAlert0\""));
		// Saving with previous name Morning renames the alert to Late at the same index, and the
		// new end time replaces the whole-day default.
		saveAlert2(phone, "Late", "Morning", "07:00", "09:30", "1");
		assertTrue(service.command(phone, "EditingAlert0").contains("<Value>09:30</Value>"));
		assertTrue(service.command(phone, "alert0").contains("[X] Late"));
		assertTrue(service.command(phone, "ApplyingAlerts", "alert0=notapplied").contains("<Title>My Alerts</Title>"));
		assertTrue(service.command(phone, "ApplyAlerts").contains("[  ] Late"));

		// DeleteAlert lists each alert as a DeletingAlertsN command, and choosing one deletes that
		// alert alone.
		assertTrue(service.command(phone, "DeleteAlert").contains("\"DeletingAlerts0\""));
		service.command(phone, "DeletingAlerts0");
		assertTrue(service.command(phone, "ApplyAlerts").contains("You have no alerts to apply"));
	}

	@Test
	public void refreshIntervalIsCheckedAndKept() throws Exception
	{
		String phone = "9007";
		service.register(phone);
		String settings = service.command(phone, "Settings");
		assertTrue(settings.contains("Key=\"Backup\"") && settings.contains("Key=\"Restore\""));
		// The interval is in minutes. Both 0 and a non-number are refused with their own messages,
		// while a saved 5 shows on the next Settings screen.
		assertTrue(saveSettings(phone, "5", "", "").contains("<Title>Main Menu</Title>"));
		assertTrue(service.command(phone, "Settings").contains("<Text>5</Text>"));
		assertTrue(saveSettings(phone, "0", "", "").contains("Must be atleast 1 Minute"));
		assertTrue(saveSettings(phone, "abc", "", "").contains("Must be in Minutes"));
		assertTrue(saveSettings(phone, "5", "", "").contains("<Title>Main Menu</Title>"));
	}

	@Test
	public void anIntervalThatIsNotANumberKeepsMyTrafficUpdating() throws Exception
	{
		String phone = "9010";
		service.register(phone);
		saveFilter(phone, "null", "Walsall", "M6", "*");
		String file = "UserSettings\\\\" + phone + ".xml";
		// The saved interval of 2 becomes a letter. Registering again, which a later test shows
		// brings saved settings back, makes the service use the altered file.
		service.write(file, service.read(file).replace("<RefreshInterval>2<", "<RefreshInterval>x<"));
		service.register(phone);
		service.commandUntil("M6 southbound", phone, "ViewTraffic");
		Thread.sleep(1000);
		// Splitting the log on this phone's update line gives one piece more than there are lines.
		// Fewer than ten after a second shows the bad interval still leaves the updater at a
		// bounded pace.
		assertTrue(service.read("bin\\log.txt").split("myTraffic Updated. \\(" + phone).length < 10);

		service.command(phone, "filter0");
		service.commandUntil("There are no traffic incidents to report", phone, "ViewTraffic");
	}

	@Test
	public void myTrafficFollowsTheFiltersOfARestore() throws Exception
	{
		String phone = "9008";
		service.register(phone);
		saveFilter(phone, "null", "Walsall", "M6", "*");
		service.commandUntil("M6 southbound", phone, "ViewTraffic");
		// A backup name saves a copy of this phone's settings, and restoring that name brings its
		// filters back. An unknown name is reported, and the current filters stay.
		assertTrue(saveSettings(phone, "2", "backup9008", "").contains("<Title>Main Menu</Title>"));

		service.command(phone, "DeleteFilter0");
		saveFilter(phone, "null", "Oxford", "*", "oxford");
		service.commandUntil("A34 northbound", phone, "ViewTraffic");

		assertTrue(saveSettings(phone, "2", "", "backup9008").contains("<Title>Main Menu</Title>"));
		// The updater swaps the Oxford item for the M6 item on its own, so commandUntil waits for
		// the change.
		assertFalse(service.commandUntil("M6 southbound", phone, "ViewTraffic").contains("A34"));

		assertTrue(saveSettings(phone, "2", "", "nosuchbackup").contains("could not be restored from nosuchbackup"));
		assertTrue(service.command(phone, "ApplyFilters").contains("[X] Walsall"));
	}

	@Test
	public void aReturningPhoneGetsItsSettingsBack() throws Exception
	{
		String phone = "9009";
		service.register(phone);
		saveFilter(phone, "null", "Kept filter", "M6", "*");
		saveAlert2(phone, "Kept alert", "null", "", "", "0");
		saveSettings(phone, "9", "", "");

		// Registering the same number again must keep the filter applied, the alert unapplied and
		// the interval of 9.
		service.register(phone);
		assertTrue(service.command(phone, "ApplyFilters").contains("[X] Kept filter"));
		assertTrue(service.command(phone, "ApplyAlerts").contains("[  ] Kept alert"));
		assertTrue(service.command(phone, "Settings").contains("<Text>9</Text>"));
	}

	@Test
	public void imagesAreServedFromTheImagesFolder() throws Exception
	{
		URLConnection c = new URL("http://127.0.0.1:" + service.port + "/traff_logo.PNG").openConnection();
		assertEquals("image/png", c.getContentType());
		assertArrayEquals(Files.readAllBytes(Path.of("program/Images\\traff_logo.PNG")),
				c.getInputStream().readAllBytes());
	}
}
