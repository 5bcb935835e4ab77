/*
 * Keeps one phone user's session: their filters, alerts, refresh interval, traffic list and a
 * one-step screen history, and answers that phone's requests with XML screens. The constructor
 * loads the settings file named after the phone number, points an XMLPages generator at this
 * machine's listen port and starts a MyTrafficUpdator. generateXML maps the "command" request
 * parameter to a screen, edits the filter and alert lists, saves them through writeSettings and
 * pushes confirmations with pushToPhone. A pushed screen waits in PushedScreen, holding the single
 * pushSemaphore permit, until the phone asks for it with a GETPUSH, ViewTraffic* or GetAlert
 * command. setMyTraffic, setAlert and updateTrafficDisplay are the public hooks that feed
 * refreshed traffic into the same state.
 */
package trafficinfo.myuser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.concurrent.Semaphore;

import trafficinfo.dataobjects.Alert;
import trafficinfo.dataobjects.Filter;
import trafficinfo.dataobjects.TrafficItem;
import trafficinfo.dataobjects.TrafficItemStore;
import trafficinfo.mytrafficinfo.Config;
import trafficinfo.mytrafficinfo.ProgramLog;
import trafficinfo.mytrafficinfo.TrafficInfo;
import trafficinfo.webserver.HttpRequest;
import trafficinfo.xml.XMLPages;
import trafficinfo.xml.XmlGenerator;

public class User {

	private String phonenumber = null;
	private String ipaddress = null;
	private String serverURL = null;

	private ProgramLog Log = null;
	private TrafficItemStore ItemStore = null;
	private Config settings = null;

	private XMLPages xml = null;

	/**
	 * Commands such as "filter3" or "EditingFilter3" give a position in this list. readSettings
	 * installs new list objects, so a list obtained earlier from getMyFilters stops being the live
	 * one.
	 */
	private ArrayList<Filter> myFilters = null;
	/**
	 * Indexed by position in the same way as myFilters; readSettings also replaces this list
	 * object.
	 */
	private ArrayList<Alert> myAlerts = null;
	/**
	 * Content of the latest pushToPhone call. It is returned unchanged when the phone calls back
	 * for the pushed screen.
	 */
	private String PushedScreen = null;
	/**
	 * Host address of the local machine. It is used in the servlet URL, the image path and the
	 * ServerAddr sent with each push, and stays null if the lookup fails.
	 */
	private String thisMachine = null;

	/**
	 * Minutes, kept as text. SaveSettings only stores whole numbers of at least 1.
	 */
	private String refreshInterval = "2";
	/**
	 * Filled by the Search command. Paging and "SearchTRAF" selections index into it, so it is
	 * null until the first search.
	 */
	private ArrayList<TrafficItem> searchResults = null;
	private ArrayList<TrafficItem> myTraffic = null;
	private String command = null;

	private MyTrafficUpdator trafficUpdator = null;

	/**
	 * curScreen/curCommand hold the last screen that counts as history, and prevScreen/prevCommand
	 * the one before it. Back goes one step only: after MainMenu, MyFilters and then Back, the
	 * phone gets MainMenu while cur still holds MyFilters, so a second Back shows MainMenu again.
	 */
	private String curScreen = null;
	private String prevScreen = null;
	private String curCommand = null;
	private String prevCommand = null;
	/**
	 * Single permit: at most one pushed screen is outstanding at a time.
	 */
	private Semaphore pushSemaphore = null;

	/**
	 * Set by setAlert and consumed by updateTrafficDisplay, which pushes it and clears it.
	 */
	private TrafficItem itemToAlert = null;

	/**
	 * False marks the response as outside the history (error screens, Back). At the next request
	 * it also keeps prev from being overwritten, because it is read before being reset to true.
	 */
	private boolean cachePage = true;

	public User(TrafficInfo myTrafficInfo, String phonenumber, String ipaddress) {
		this.phonenumber = phonenumber;
		this.ipaddress = ipaddress;

		this.Log = myTrafficInfo.getLog();
		this.ItemStore = myTrafficInfo.getTrafficItemStore();
		this.settings = myTrafficInfo.getConfig();
		this.myFilters = new ArrayList<Filter>();
		this.myAlerts = new ArrayList<Alert>();
		this.myTraffic = new ArrayList<TrafficItem>();

		// Runs before the updater starts, so the first refresh already sees the saved filters. If
		// the file is missing or unreadable, the lists stay empty and the interval stays "2".
		readSettings(this.phonenumber, false);

		try {
			this.thisMachine = InetAddress.getLocalHost().getHostAddress();
			serverURL = "http://" + thisMachine + ":" + settings.getListenPort();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Screens link back to serverURL, and image URLs are resolved against this host and port.
		xml = new XMLPages(XMLPages.OPTIPOINT_COLOURIMAGES);
		xml.setServletURL(serverURL);
		xml.setImagesPath("http://" + thisMachine + ":"
				+ settings.getListenPort() + "/");
		// The updater gets this object and is started at once, before pushSemaphore exists.
		trafficUpdator = new MyTrafficUpdator(this);
		trafficUpdator.start();
		pushSemaphore = new Semaphore(1);
	}

	/**
	 * Works out the screen for one request, records it in the screen history when allowed, writes
	 * a copy to disk and returns it. Each branch that changes filters or alerts saves the
	 * settings. Several of those branches also push a confirmation, which blocks until any earlier
	 * pushed screen has been fetched.
	 */
	public String generateXML(HttpRequest httpReq) throws IOException {

		Log.println("## Phone Connected. Generating XML!");

		for (Enumeration<String> e = httpReq.getParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();

			Log.println("   @P_name:" + name);
			Log.println("   @P_value: " + httpReq.getParameter(name));
		}

		String screenUI = null;

		command = httpReq.getParameter("command");

		// A request that carries both phonenumber and ipaddress counts as a new connection and
		// always gets the splash screen, whatever command it names.
		if (httpReq.getParameter("phonenumber") != null
				&& httpReq.getParameter("ipaddress") != null) {
			command = "ShowSplash";
		}

		if (command != null) {

			// Back and fetched alerts do not shift the history, so after answering a pushed alert,
			// Back still returns to the screen shown before it.
			if (!command.equals("Back") && !command.startsWith("GetAlert")) {
				if (cachePage) {
					prevScreen = curScreen;
					prevCommand = curCommand;
				}
			}

			cachePage = true;

			// The phone calls back with the ServerContextValue built in pushToPhone, for example
			// "GETPUSH*" followed by the phone number, so these commands are matched by prefix.
			// Releasing the permit lets the next pushToPhone go ahead. This branch comes before
			// the exact "ViewTraffic" test, so a pushed view is served from PushedScreen.
			if (command.startsWith("GETPUSH")
					|| command.startsWith("ViewTraffic*")
					|| command.startsWith("GetAlert")) {
				Log.println("Getting Push Screen for " + phonenumber);
				screenUI = PushedScreen;
				pushSemaphore.release();
			} else if (command.equals("ShowSplash")) {
				screenUI = xml.getSplash();
			} else if (command.equals("Back")) {
				// Shows the remembered screen and restores its command. cachePage=false keeps this
				// response out of the history.
				screenUI = prevScreen;
				command = prevCommand;
				cachePage = false;
			} else if (command.equals("MainMenu")) {
				screenUI = xml.getMainMenu();
			} else if (command.equals("MyFilters")) {
				screenUI = xml.getMyFilters();
			} else if (command.equals("MyAlerts")) {
				screenUI = xml.getMyAlerts();
			} else if (command.equals("SearchTraffic")) {
				screenUI = xml.getSearchTraffic();
			} else if (command.equals("ApplyFilters")) {
				screenUI = xml.getApplyFilters(myFilters);
			} else if (command.equals("ApplyAlerts")) {
				screenUI = xml.getApplyAlerts(myAlerts);
			} else if (command.equals("ViewTraffic")) {
				screenUI = xml.getViewTraffic(this.myTraffic, 0);
			} else if (command.equals("EditFilter")) {
				screenUI = xml.getEditFilters(myFilters);
			} else if (command.equals("EditAlert")) {
				screenUI = xml.getEditAlerts(myAlerts);
			} else if (command.equals("DeleteFilter")) {
				screenUI = xml.getDeleteFilters(myFilters);
			} else if (command.equals("DeleteAlert")) {
				screenUI = xml.getDeleteAlerts(myAlerts);
			} else if (command.equals("ApplyingFilters")) {
				for (int i = 0; i < myFilters.size(); i++) {
					if (httpReq.getParameter("filter" + i).contains("not"))
						myFilters.get(i).setApplied(false);
					else
						myFilters.get(i).setApplied(true);
				}
				writeSettings(phonenumber, false);
				trafficUpdator.updateNow();
				screenUI = xml.getMyFilters();
				sendConfirmation("The Filters have been applied successfully.");
			} else if (command.startsWith("filter")) {
				int fnum = Integer.parseInt(command.substring(6));
				myFilters.get(fnum).toggleApply();
				screenUI = xml.getApplyFilters(myFilters);
				writeSettings(phonenumber, false);
				trafficUpdator.updateNow();
			} else if (command.startsWith("alert")) {
				// "alert1" toggles myAlerts[1]. Alerts do not affect the traffic list, so no
				// refresh is requested here.
				int alertNum = Integer.parseInt(command.substring(5));
				myAlerts.get(alertNum).toggleApply();
				screenUI = xml.getApplyAlerts(myAlerts);
				writeSettings(phonenumber, false);
			} else if (command.equals("ApplyingAlerts")) {
				for (int i = 0; i < myAlerts.size(); i++) {

					if (httpReq.getParameter("alert" + i).contains("not"))
						myAlerts.get(i).setApplied(false);
					else
						myAlerts.get(i).setApplied(true);
				}
				screenUI = xml.getMyAlerts();
				writeSettings(phonenumber, false);
				sendConfirmation("The Alerts have been applied successfully.");
			} else if (command.equals("DeletingFilters")) {

				// Walk backwards so removals keep the remaining indexes in line with the request parameters.
				for (int i = myFilters.size() - 1; i >= 0; i--) {
					// A parameter without "not" marks that filter for deletion.
					if (!httpReq.getParameter("filter" + i).contains("not")) {
						myFilters.remove(i);
					}
				}
				trafficUpdator.updateNow();
				screenUI = xml.getMyFilters();
				writeSettings(phonenumber, false);
				sendConfirmation("The Filters have been successfully deleted.");
			} else if (command.startsWith("DeleteFilter")) {
				// "DeleteFilter4" removes index 4, because "DeleteFilter" is twelve characters
				// long. The plain "DeleteFilter" command never reaches this branch; it was matched
				// as an exact string earlier.
				int fnum = Integer.parseInt(command.substring(12));
				myFilters.remove(fnum);
				trafficUpdator.updateNow();
				screenUI = xml.getDeleteFilters(myFilters);
				writeSettings(phonenumber, false);
			} else if (command.startsWith("DeletingAlerts")) {
				// Unlike DeletingFilters, this removes the single alert whose index follows the
				// fourteen-character prefix, for example "DeletingAlerts2" removes index 2.
				int anum = Integer.parseInt(command.substring(14));
				myAlerts.remove(anum);
				screenUI = xml.getMyAlerts();
				writeSettings(phonenumber, false);
				sendConfirmation("The Alerts have been successfully deleted.");
			} else if (command.startsWith("EditingAlert")) {
				// "EditingAlert" is twelve characters long. The alert type is turned into text by
				// appending "".
				int anum = Integer.parseInt(command.substring(12));
				Alert alert = myAlerts.get(anum);
				screenUI = xml.getEditAlert1(alert.getAlertName(), alert
						.getSeverity(), alert.getTownName(), alert
						.getRoadName(), alert.getJunctionName(), alert
						.getTime1(), alert.getTime2(), alert.getAlertType()
						+ "");
			} else if (command.startsWith("EditingFilter")) {
				// "EditingFilter" is thirteen characters long, so "EditingFilter0" edits the first
				// filter.
				int fnum = Integer.parseInt(command.substring(13));
				Filter filter = myFilters.get(fnum);
				screenUI = xml.getEditFilter(filter.getFilterName(), filter
						.getSeverity(), filter.getTownName(), filter
						.getRoadName(), filter.getJunctionName());
			} else if (command.equals("SaveFilter")) {
				String prevFilterName = httpReq.getParameter("prevFilterName");
				String filterName = httpReq.getParameter("FilterName");
				String severity = httpReq.getParameter("Severity");
				String roadName = httpReq.getParameter("RoadName");
				String junctionName = httpReq.getParameter("JunctionName");
				String townCounty = httpReq.getParameter("TownCounty");

				if (filterName.equals("") || filterName.equals("null")) {
					screenUI = xml.getErrorAlert(
							"You must enter a Filter name.",
							"CreateNewFilter");
				}

				// The form sends the text "null" as prevFilterName for a new filter. Only new
				// filters are checked for a duplicate name; an edit first removes the entry stored
				// under the old name.
				if (prevFilterName.equals("null")) {
					for (int i = 0; i < myFilters.size(); i++) {
						if (myFilters.get(i).getFilterName().equals(filterName)) {
							screenUI = xml
									.getErrorAlert(
											"The Filter name already exists.",
											"CreateNewFilter");
							cachePage = false;
						}
					}
				} else if (screenUI == null) {
					for (int i = 0; i < myFilters.size(); i++) {
						if (myFilters.get(i).getFilterName().equals(
								prevFilterName)) {
							myFilters.remove(i);
						}
					}
				}

				// The saved filter is appended, so an edited filter moves to the end of the list
				// and its index changes.
				if (screenUI == null) {
					myFilters.add(new Filter(filterName, severity, roadName,
							junctionName, townCounty));
					trafficUpdator.updateNow();
					screenUI = xml.getMyFilters();
					writeSettings(phonenumber, false);
					sendConfirmation("The Filter has been saved.");
				}
			} else if (command.equals("CreateNewFilter")) {
				screenUI = xml.getCreateNewFilter();
			} else if (command.equals("CreateNewAlert")) {
				screenUI = xml.getCreateNewAlert();
			} else if (command.equals("SaveAlert1")) {
				// First step of a two-step alert form. It only checks the name, then carries every
				// field and prevAlertName forward to the second screen.
				String alertName = httpReq.getParameter("AlertName");
				String severity = httpReq.getParameter("Severity");
				String townCounty = httpReq.getParameter("TownCounty");
				String roadName = httpReq.getParameter("RoadName");
				String junctionName = httpReq.getParameter("JunctionName");
				String prevAlertName = httpReq.getParameter("prevAlertName");
				String time1 = httpReq.getParameter("time1");
				String time2 = httpReq.getParameter("time2");
				String alertType = httpReq.getParameter("AlertType");

				if (alertName.equals("")) {
					screenUI = xml
							.getErrorAlert(
									"You must enter an Alert name.",
									"CreateNewAlert");
					cachePage = false;
				} else if (prevAlertName.equals("null")) {
					// New alert: its name must not be taken yet.
					for (int i = 0; i < myAlerts.size(); i++) {
						if (myAlerts.get(i).getAlertName().equals(alertName)) {
							screenUI = xml
									.getErrorAlert(
											"The Alert name already exists.",
											"CreateNewAlert");
							cachePage = false;
						}
					}
				}
				if (screenUI == null) {
					screenUI = xml.getEditAlert2(alertName, severity,
							townCounty, roadName, junctionName, time1, time2,
							alertType, prevAlertName);
				}
			} else if (command.equals("SaveAlert2")) {
				String alertName = httpReq.getParameter("AlertName");
				String severity = httpReq.getParameter("Severity");
				String townCounty = httpReq.getParameter("TownCounty");
				String roadName = httpReq.getParameter("RoadName");
				String junctionName = httpReq.getParameter("JunctionName");
				String prevAlertName = httpReq.getParameter("prevAlertName");
				String time1 = httpReq.getParameter("time1");
				String time2 = httpReq.getParameter("time2");
				String alertType = httpReq.getParameter("AlertType");

				// Fields the form sent as the text "null" are stored as empty strings.
				if (alertName.equals("null"))
					alertName = "";
				if (severity.equals("null"))
					severity = "";
				if (townCounty.equals("null"))
					townCounty = "";
				if (roadName.equals("null"))
					roadName = "";
				if (junctionName.equals("null"))
					junctionName = "";
				if (time1.equals("null"))
					time1 = "";
				if (time2.equals("null"))
					time2 = "";

				// Any AlertType other than "0" is stored as WITHOUTSOUND.
				int aT = -1;
				if (alertType.equals("0")) {
					aT = Alert.WITHSOUND;
				} else {
					aT = Alert.WITHOUTSOUND;
				}
				// Missing times widen the alert to the whole day. For example, a blank time1 and
				// "HH:MM" for time2 become "00:00" and "23:59".
				if (time1.equals("") || time1.equals("HH:MM")) {
					time1 = "00:00";
				}
				if (time2.equals("") || time2.equals("HH:MM")) {
					time2 = "23:59";
				}
				// Make sure both times parse as HH:mm.
				SimpleDateFormat format = new SimpleDateFormat(
						"HH:mm");
				format.setLenient(false);

				// The non-lenient parse refuses out-of-range values such as "25:00". "9:05" passes
				// both the parse and the pattern, while "9:5" fails the pattern.
				try {
					format.parse(time1);
					format.parse(time2);
					// parse stops at the end of the time, so text after it is refused here.
					if (!time1.matches("\\d\\d?:\\d\\d") || !time2.matches("\\d\\d?:\\d\\d"))
						throw new Exception("Invalid time entered.");
				} catch (Exception e) {
					// The error screen leads to Back, which shows the remembered screen again.
					screenUI = xml.getErrorAlert("Invalid time entered.",
							"Back");
				}
				// Replace the alert stored under the previous name.
				if (screenUI == null) {
					for (int i = 0; i < myAlerts.size(); i++) {
						if (myAlerts.get(i).getAlertName()
								.equals(prevAlertName)) {
							myAlerts.remove(i);
						}
					}
					// Like filters, the saved alert goes to the end of the list.
					Alert a = new Alert(alertName, severity, roadName,
							junctionName, townCounty, time1, time2, aT);
					myAlerts.add(a);
					screenUI = xml.getMyAlerts();
					writeSettings(phonenumber, false);
					sendConfirmation("The Alert has been saved.");
				}
			} else if (command.equals("Settings")) {
				screenUI = xml.getSettings(refreshInterval);
			} else if (command.equals("SaveSettings")) {
				// The form must send all three parameters, even when they are empty.
				String refInterval = httpReq.getParameter("RefreshInterval");
				String backup = httpReq.getParameter("Backup");
				String restore = httpReq.getParameter("Restore");

				screenUI = SaveSettings(refInterval, backup, restore);
			} else if (command.equals("Search")) {
				String townCounty = httpReq.getParameter("TownCounty");
				String roadName = httpReq.getParameter("RoadName");
				String junctionName = httpReq.getParameter("JunctionName");

				// A new search replaces the previous results, and paging restarts at index 0.
				searchResults = SearchTraffic(townCounty, roadName, junctionName);
				screenUI = xml.getSearchResults(searchResults, 0);
			} else if (command.equals("MoreSearchResults")) {
				String startS = httpReq.getParameter("Start");
				// Start is the first index of the page being shown, and pages are 50 items long.
				// For example, More from Start=50 shows items from 100.
				int start = Integer.parseInt(startS) + 50;
				screenUI = xml.getSearchResults(searchResults, start);
			} else if (command.equals("LessSearchResults")) {
				String startS = httpReq.getParameter("Start");
				// Less from the first page leaves the results and returns to the search form.
				if (startS.equals("0"))
					screenUI = xml.getSearchTraffic();
				else {
					int start = Integer.parseInt(startS) - 50;
					screenUI = xml.getSearchResults(searchResults, start);
				}
			} else if (command.startsWith("SearchTRAF")) {
				// "SearchTRAF" is ten characters long. The number is an index into the full result
				// list, not into the page.
				int tnum = Integer.parseInt(command.substring(10));
				TrafficItem trafficItem = searchResults.get(tnum);
				screenUI = xml.getViewTrafficItem(trafficItem);
			} else if (command.equals("MoreViewResults")) {
				String startS = httpReq.getParameter("Start");
				int start = Integer.parseInt(startS) + 50;
				screenUI = xml.getViewTraffic(myTraffic, start);
			} else if (command.equals("LessViewResults")) {
				String startS = httpReq.getParameter("Start");
				if (startS.equals("0"))
					screenUI = xml.getMainMenu();
				else {
					int start = Integer.parseInt(startS) - 50;
					screenUI = xml.getViewTraffic(myTraffic, start);
				}
			} else if (command.startsWith("ViewTRAF")) {
				// "ViewTRAF" is eight characters long. The number indexes whichever myTraffic list
				// is current when the selection arrives.
				int tnum = Integer.parseInt(command.substring(8));
				screenUI = xml.getViewTrafficItem(myTraffic.get(tnum));
			}
		} else {
			// A request without a command gets an error screen that leads back to the main menu
			// and is kept out of the history.
			screenUI = xml
					.getErrorAlert(
							"A Fatal Error has occurred. Please contact you administrator.",
							"MainMenu");
			cachePage = false;
		}

		// Only cached responses become the current screen, so after an error screen Back still
		// returns to the screen before it.
		if (command != null && !command.startsWith("GetAlert") && cachePage) {
			curScreen = screenUI;
			curCommand = command;
		}
		Log.println("curCommand: " + curCommand);

		PrintWriter tf = null;
		// Each response overwrites bin\trafXML.xml under the program folder. If createNewFile
		// fails, the error is only printed; a failure to open the file for writing is thrown out
		// of generateXML.
		File xmlFile = new File(settings.getProgramFolderPath()
				+ "\\bin\\trafXML.xml");
		try {
			xmlFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		tf = new PrintWriter(new FileWriter(xmlFile.getAbsolutePath(), false),
				true);
		tf.println(screenUI);
		tf.flush();
		tf.close();
		tf = null;

		return screenUI;
	}

	/**
	 * Builds a new list from every item in the store, using case-insensitive matches on town, road
	 * and junction. A blank or "*" criterion matches everything. All three arguments must be
	 * non-null.
	 */
	private ArrayList<TrafficItem> SearchTraffic(String townCounty,
			String roadName, String junctionName) {
		Log.println("Searching Traffic");
		ArrayList<TrafficItem> searchResults = new ArrayList<TrafficItem>();

		boolean townOk = true;
		boolean roadOk = true;
		boolean juncOk = true;

		townCounty = townCounty.toUpperCase();
		roadName = roadName.toUpperCase();
		junctionName = junctionName.toUpperCase();

		for (int i = 0; i < ItemStore.size(); i++) {
			TrafficItem item = ItemStore.get(i).getTrafficItem();
			if (townCounty.equals("*") || townCounty.equals("")) {
				townOk = true;
			} else {
				townOk = false;
				// A town matches a word start in the summary or any part of the item's town or
				// county text.
				if (item.getSummary().toUpperCase().contains(" " + townCounty))
					townOk = true;
				if (item.getTownCounty().toUpperCase().contains(townCounty))
					townOk = true;
			}
			if (roadName.equals("*") || roadName.equals("")) {
				roadOk = true;
			} else {
				roadOk = false;
				if (item.getSummary().toUpperCase().contains(roadName + " "))
					roadOk = true;
				// The trailing space keeps roads apart that share a prefix. For example, "A1"
				// matches the road "A1" but not "A14", since "A14 " does not contain "A1 ".
				if ((item.getRoadName() + " ").toUpperCase().contains(roadName + " "))
					roadOk = true;

				// The junction is only tested when a road is given. The user's text is upper-cased
				// but the item's junction and summary are compared as stored: "5" matches " 5" in
				// the junction or "J5" in the summary.
				if (junctionName.equals("*") || junctionName.equals("")) {
					juncOk = true;
				} else {
					// Each item starts afresh, and one with no junction is not ruled out by it.
					juncOk = true;
					if (item.getRoadJunction() != null) {
						juncOk = false;
						if (item.getRoadJunction().contains(" " + junctionName)
								|| item.getSummary().contains(
										"J" + junctionName))
							juncOk = true;
					}
				}
			}

			if (townOk && roadOk && juncOk) {
				// Good Item.
				searchResults.add(item);
			}
		}

		Log.println("Search Complete. " + searchResults.size() + " Items.");
		return searchResults;
	}

	/**
	 * Stores the screen in PushedScreen and posts a form to the phone's push service on port 8085,
	 * asking it to call back with command=<command>*<phone number>. If a connection or write
	 * fails, the permit is given back at once; otherwise it stays taken until the phone fetches
	 * the screen.
	 */
	private void pushToPhone(String command, String content) {
		try {
			// Only one pushed screen may be pending at a time. The permit is released when the
			// phone fetches it through generateXML, or below when the phone cannot be reached.
			pushSemaphore.acquire();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		Log.println("Attempting to push the phone " + phonenumber
				+ ". Command: " + command);
		this.PushedScreen = content;
		URL url = null;
		URLConnection conn = null;
		DataOutputStream printout = null;

		try {
			url = new URL("http://" + ipaddress + ":8085/server_push.html/ServerPush");

		} catch (MalformedURLException e) {
			pushSemaphore.release();
			return;
		}
		try {
			conn = url.openConnection();
		} catch (IOException e1) {
			pushSemaphore.release();
			return;
		}

		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");

		try {
			printout = new DataOutputStream(conn.getOutputStream());

			String pushRequest = "MidletName=TrafficInfo";
			pushRequest += "&ServerProtocol=http";
			pushRequest += "&ServerAddr=" + thisMachine;
			pushRequest += "&ServerPort=" + settings.getListenPort();
			pushRequest += "&ProgramName=TrafficInfo/TrafficInfo";
			pushRequest += "&RequestType=active";
			pushRequest += "&ServerContextKey=command";
			// For example, "GETPUSH" followed by "*" and the phone number. generateXML recognises
			// such callbacks by their prefix.
			pushRequest += "&ServerContextValue=" + command + "*" + phonenumber;

			printout.writeBytes(pushRequest);
			printout.flush();
			printout.close();
			printout = null;

			BufferedReader myInput = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			// Reading the first line of the reply waits for the phone to answer. The text itself
			// is not used.
			String str = myInput.readLine();
			if (str != null) {
				if (str.length() > 0) {
					myInput.close();
				}
			}

		} catch (IOException e) {
			System.err.println("Could not write to " + url);
			pushSemaphore.release();
		}

	}

	/**
	 * Blocks until any earlier pushed screen has been fetched or its push has failed.
	 */
	private void sendConfirmation(String message) {
		pushToPhone("GETPUSH", xml.getConfirmationAlert(message));
	}

	/**
	 * Handles at most one change per request, in this order: a changed refresh interval, then a
	 * backup, then a restore. Empty fields are skipped, so all three arguments must be non-null.
	 * For example, an unchanged "2" with backup "mine" writes mine.xml in the backup folder.
	 */
	private String SaveSettings(String refreshInterval, String backup,
			String restore) {
		String screenUI = "";

		if (!refreshInterval.equals(this.refreshInterval)) {
			// Reset Refresh Intervals for that User.
			if (refreshInterval.equals("")) {
				screenUI = xml.getSettings(this.refreshInterval);
			} else {
				try {
					// "0" gives the minimum error, and non-numeric text such as "abc" throws
					// NumberFormatException, which leads to the "Must be in Minutes" error.
					int iInterval = Integer.parseInt(refreshInterval);
					if (iInterval < 1)
						screenUI = xml.getErrorAlert(
								"Invalid Refresh Interval. Must be atleast 1 Minute.",
								"Settings");
					else {
						this.refreshInterval = refreshInterval;
						screenUI = xml.getMainMenu();
						writeSettings(phonenumber, false);
						sendConfirmation("Refresh Interval has been changed successfully.");
					}
				} catch (Exception e) {
					screenUI = xml.getErrorAlert(
							"Invalid Refresh Interval. Must be in Minutes",
							"Settings");
				}
			}
		} else if (!backup.equals("")) {
			// Backup Files.
			try {
				if (!writeSettings(backup, true))
					throw new IOException("The configuration could not be saved as " + backup);
				screenUI = xml.getMainMenu();
				sendConfirmation("Configuration has been successfully saved, as file; "
						+ backup);
			} catch (Exception e) {
				screenUI = xml.getErrorAlert(e.getMessage(), "Settings");
			}
		} else if (!restore.equals("")) {
			// Restore Files.
			try {
				if (!readSettings(restore, true))
					throw new IOException("The configuration could not be restored from " + restore);
				// The restored lists are also saved under the phone number so that they load on
				// the next start, and the traffic list is then refreshed against the restored
				// filters.
				writeSettings(phonenumber, false);
				trafficUpdator.updateNow();
				screenUI = xml.getMainMenu();
				sendConfirmation("Configuration has been successfully restored!");
			} catch (Exception e) {
				screenUI = xml.getErrorAlert(e.getMessage(), "Settings");
			}
		} else {
			screenUI = xml.getMainMenu();
		}
		return screenUI;
	}

	public TrafficItemStore getItemStore() {
		return ItemStore;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Alert> getMyAlerts() {
		return myAlerts;
	}

	public ArrayList<Filter> getMyFilters() {
		return myFilters;
	}

	public ProgramLog getLog() {
		return Log;
	}

	public String getRefreshInterval() {
		return refreshInterval;
	}

	public ArrayList<TrafficItem> getMyTraffic() {
		return myTraffic;
	}

	/**
	 * Only the reference is replaced. Indexes in "ViewTRAF" commands refer to whichever list is
	 * current when they arrive.
	 */
	public void setMyTraffic(ArrayList<TrafficItem> myTraffic) {
		Log.println("myTraffic Updated. (" + phonenumber + ")");
		this.myTraffic = myTraffic;
	}

	/**
	 * Called after each refresh: pushes a pending traffic alert, or else the refreshed traffic
	 * view while the phone is showing it.
	 */
	public void updateTrafficDisplay() {
		if (itemToAlert != null) {
			sendAlert(itemToAlert);
			itemToAlert = null;
		} else if (curCommand != null && curCommand.startsWith("ViewTraffic")) {
			pushToPhone("ViewTraffic", xml.getViewTraffic(myTraffic, 0));
		}
	}

	/**
	 * Rewrites the whole file as folder\filename.xml, taken from the backup folder or the user
	 * settings folder. Names resolving outside that folder are rejected. Errors are printed, and
	 * false is returned.
	 */
	private boolean writeSettings(String filename, boolean otherDir) {
		String file = null;
		String folder = null;

		if (otherDir) {
			folder = settings.getBackupFolderPath();
		} else {
			folder = settings.getUserSettingsFolderPath();
		}
		// For example, the user settings folder plus "\" plus the phone number plus ".xml".
		file = folder + "\\" + filename + ".xml";
		try {
			if (!isInFolder(folder, file)) {
				throw new IOException("Invalid file name: " + filename);
			}
			Calendar c = new GregorianCalendar();
			// The Generated tag holds Calendar.getTime() as text; readSettings never reads it.
			String settingsXML = "<TrafficInfoFile>" + "\n\t<Generated>" + c.getTime()
					+ "</Generated>";

			settingsXML += "\n\t<Settings>";
			settingsXML += "\n\t\t<RefreshInterval>" + refreshInterval
					+ "</RefreshInterval>";
			settingsXML += "\n\t</Settings>";

			settingsXML += "\n\t<Filters>";
			for (int i = 0; i < myFilters.size(); i++) {
				// Each filter and alert writes its own XML. The tag names readSettings looks for
				// must match what toXML produces, and filters have to come before alerts.
				settingsXML += myFilters.get(i).toXML();
			}
			settingsXML += "\n\t</Filters>";

			settingsXML += "\n\t<Alerts>";
			for (int i = 0; i < myAlerts.size(); i++) {
				settingsXML += myAlerts.get(i).toXML();
			}
			settingsXML += "\n\t</Alerts>";

			settingsXML += "\n</TrafficInfoFile>";
			FileWriter out = new FileWriter(file);
			out.write(settingsXML);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Resolves the folder through a file named ".xml" inside it and adds a trailing separator so
	 * that "settings2" cannot pass as lying inside "settings". A name such as "..\other" resolves
	 * outside the folder and returns false.
	 */
	private static boolean isInFolder(String folder, String file)
			throws IOException {
		String dir = new File(folder + "\\" + ".xml").getCanonicalFile()
				.getParent();
		if (dir == null)
			return false;
		if (!dir.endsWith(File.separator))
			dir += File.separator;
		return new File(file).getCanonicalPath().startsWith(dir);
	}

	/**
	 * Replaces filters, alerts and the refresh interval from folder\filename.xml. A missing or
	 * unreadable file leaves them as they were, and false is returned.
	 */
	private boolean readSettings(String filename, boolean otherDir) {
		String file = null;
		String folder = null;

		if (otherDir) {
			folder = settings.getBackupFolderPath();
		} else {
			folder = settings.getUserSettingsFolderPath();
		}
		file = folder + "\\" + filename + ".xml";
		// The previous lists and interval are kept so that any failure below puts them back
		// unchanged.
		ArrayList<Filter> oldFilters = myFilters;
		ArrayList<Alert> oldAlerts = myAlerts;
		String oldInterval = refreshInterval;
		myFilters = new ArrayList<Filter>();
		myAlerts = new ArrayList<Alert>();
		try {
			if (!isInFolder(folder, file)) {
				throw new IOException("Invalid file name: " + filename);
			}
			FileReader in = new FileReader(file);
			BufferedReader inR = new BufferedReader(in);
			String settingsXML = "";
			String line = "";
			// Lines are joined without separators, so tags are found by text search rather than by
			// line.
			while (line != null) {
				line = inR.readLine();
				settingsXML += line;
			}
			inR.close();
			in.close();
			// The interval is read from the RefreshInterval tag, but it is rolled back if a later
			// entry fails.
			refreshInterval = XmlGenerator.getTagText(settingsXML, "RefreshInterval");

			int frag = 0;
			int start = 0;
			if (settingsXML.indexOf("<Filter>") != -1) {
				// Each search resumes after the previous entry. start is not reset before the
				// alert loop, so alerts are only found after the last filter, which is the order
				// writeSettings produces.
				while ((frag = settingsXML.indexOf("<Filter>", start)) != -1) {
					start = settingsXML.indexOf("</Filter>", frag) + 7;
					String item = settingsXML.substring(frag, start);
					String filtername = XmlGenerator.getTagText(item, "Name");
					String severity = XmlGenerator.getTagText(item, "Severity");
					String roadName = XmlGenerator.getTagText(item, "RoadName");
					String junctionName = XmlGenerator.getTagText(item,
							"JunctionName");
					String townName = XmlGenerator
							.getTagText(item, "TownName");
					boolean applied = Boolean.parseBoolean(XmlGenerator
							.getTagText(item, "Applied"));

					Filter f = new Filter(filtername, severity, roadName,
							junctionName, townName);
					f.setApplied(applied);
					myFilters.add(f);
				}
			}
			if (settingsXML.indexOf("<Alert>") != -1) {
				while ((frag = settingsXML.indexOf("<Alert>", start)) != -1) {
					start = settingsXML.indexOf("</Alert>", frag) + 7;
					String item = settingsXML.substring(frag, start);
					String alertname = XmlGenerator.getTagText(item, "Name");
					String severity = XmlGenerator.getTagText(item, "Severity");
					String roadName = XmlGenerator.getTagText(item, "RoadName");
					String junctionName = XmlGenerator.getTagText(item, "JunctionName");
					String townName = XmlGenerator.getTagText(item, "TownName");
					boolean applied = Boolean.parseBoolean(XmlGenerator.getTagText(item,"Applied"));
					String time1 = XmlGenerator.getTagText(item, "Time1");
					String time2 = XmlGenerator.getTagText(item, "Time2");
					String type = XmlGenerator.getTagText(item, "Type");

					// Type must be integer text. Otherwise the NumberFormatException fails the
					// whole read, and the old settings are restored.
					Alert a = new Alert(alertname, severity, roadName,junctionName, townName, time1, time2,Integer.parseInt(type));
					a.setApplied(applied);
					myAlerts.add(a);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			myFilters = oldFilters;
			myAlerts = oldAlerts;
			refreshInterval = oldInterval;
			return false;
		}
		return true;
	}

	/**
	 * Marks an item for alerting only if no item in the current list has the same summary, and
	 * only when that list is non-empty. This keeps the first fill of an empty list from alerting
	 * on every item. A later call before the next display update replaces the pending item.
	 */
	public void setAlert(TrafficItem item) {

		boolean contains = false;
		for (int i = 0; i < myTraffic.size(); i++) {
			if (myTraffic.get(i).getSummary().equals(item.getSummary())) {
				contains = true;
			}
		}

		if (!contains && myTraffic.size() >= 1) {
			this.itemToAlert = item;
			Log.println("Set item to alert.");
		}
	}

	private void sendAlert(TrafficItem item) {
		// The "GetAlert" callback is answered from PushedScreen without changing the screen
		// history.
		pushToPhone("GetAlert", xml.getTrafficAlert(item.getSeverity(), item.getSummary()));
	}

	/**
	 * Stops the updater and drops its reference, so a second call does nothing.
	 */
	public void stopUpdater() {
		if(trafficUpdator != null)
			trafficUpdator.stop();

		trafficUpdator = null;
	}
}
