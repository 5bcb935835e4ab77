/*
 * Runs as a background thread that repeatedly reads an XML traffic feed and refills the shared
 * TrafficItemStore. The feed comes from the configured URL, or from bin\feed.xml in demo mode.
 * Lines are scanned one at a time: the generation_time line decides whether the feed changed, and
 * if it did, the thread takes the store's semaphore and snapshots the old IDs. Attribute lines
 * fill one TrafficItem, and each closing road_traffic_message tag stores it. After a full read the
 * thread runs cleanup, releases the permit, writes the items to a log and sleeps for the refresh
 * interval.
 */
package trafficinfo.mytrafficinfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import trafficinfo.dataobjects.TrafficItem;
import trafficinfo.dataobjects.TrafficItemRecord;
import trafficinfo.dataobjects.TrafficItemStore;

public class TrafficFeed extends Thread {
	
	Config Settings = null;
	ProgramLog Log = null;
	TrafficItemStore ItemStore = null;
	
	public TrafficFeed(TrafficInfo info)
	{
		this.Settings = info.getConfig();
		this.Log = info.getLog();
		this.ItemStore = info.getTrafficItemStore();
	}
	
	@Override
	public void run()
	{
		// Keeps the last seen generation_time across passes; an equal value on a later pass means
		// the feed has no update.
		String timeStamp = "";
		while(true)
		{
			// Non-null only while this pass holds the semaphore; the catch block relies on that to
			// decide whether to release it.
			Hashtable<String, String> msgIDs = null;
			try
			{
				URL url;
				URLConnection urlConn;
				BufferedReader feedReader;
				
				if(Settings.getDemo())
				{
					System.out.println("Reading from file in demo");
					
					FileReader reader = new FileReader(this.Settings.getProgramFolderPath()+"bin\\feed.xml");
					feedReader = new BufferedReader(reader);
				}
				else
				{
					// Proxy properties must be set before the connection is opened for them to
					// take effect on it.
					setProxy();

					Log.println("Connecting to feed source: " + this.Settings.getFeedSource());

					url = new URL(this.Settings.getFeedSource());
					urlConn = url.openConnection();
					urlConn.setDoInput(true);
					// Allows 1000 ms to connect; no read timeout is set here.
					urlConn.setConnectTimeout(1000);
				
					feedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
				}
				// The third argument false deletes the previous rawFeed.txt, so the file holds
				// only this pass, with each line timestamped because the path does not end in
				// .xml.
				ProgramLog rawLog = new ProgramLog(false, this.Settings.getProgramFolderPath()+"bin\\rawFeed.txt",false);
				
				boolean feedUnchanged = false;
				String element = null;

				Log.println("Obtaining feed");


				TrafficItem item = new TrafficItem();
				String msgID = "";
				// Reading stops as soon as the feed is seen to be unchanged; the reader is still
				// closed below.
				while(((element = feedReader.readLine()) != null) && !feedUnchanged)
				{
					rawLog.println(element);
					
					if(element.contains("tpeg_document generation_time"))
					{

						// An unchanged timestamp leaves the store and its current records
						// untouched.
						if(getData(element, "generation_time").equals(timeStamp))
						{
							feedUnchanged = true;
							Log.println("Feed has not been updated");
						}
						else
						{
							Log.println("Feed has been updated");
							
							timeStamp = getData(element, "generation_time");
							// The permit must be acquired before getMsgIDs, because that call
							// empties the live list; it is held until after cleanup.
							ItemStore.getSemaphore().acquire();

							msgIDs = ItemStore.getMsgIDs();
						}
					}
					else if(element.contains("<summary"))
					{
						item.setSummary(getSummary(element));
					}		
					else if(element.contains("road_traffic_message message_id"))
					{
						// Times are reformatted by TrafficItem, while severity stays a raw code
						// until ItemStore.add translates it.
						item.setMsgGenTime(getData(element,"message_generation_time"));
						item.setStartTime(getData(element,"start_time"));
						item.setEndTime(getData(element,"stop_time"));
						
						item.setSeverity(getData(element,"severity_factor"));
						
						msgID = getData(element,"road_traffic_message message_id");
					}
					else if(element.contains("performance network_performance"))
					{
						item.setTrafficType(getData(element,"performance network_performance"));
					}
					else if(element.contains("loc3_24"))
					{
						item.setTownCounty(getData(element,"descriptor"));
					}
					else if(element.contains("loc3_7"))
					{
						item.setRoadName(getData(element,"descriptor"));
					}
					else if(element.contains("loc3_32"))
					{
						item.setJunction(getData(element,"descriptor"));
					}
					else if(element.contains("direction"))
					{
						item.setDirection(getData(element,"direction_type"));
					}
					else if(element.contains("</road_traffic_message>"))
					{
						//remove message id from hashtable
						ItemStore.add(new TrafficItemRecord(msgID, item));
						// Removing the ID leaves in msgIDs only the old IDs that this feed no
						// longer carries, which cleanup later marks as cleared.
						msgIDs.remove(msgID);
						// A fresh item keeps the next message from overwriting the one just
						// stored.
						item = new TrafficItem();
						msgID = null;
					}

				}
				feedReader.close();

				if(!feedUnchanged)
				{
					Log.println("Feed Recieved.");
					Log.println("Received "+ItemStore.size()+" items.");
					

					Log.println("Beginning Cleanup.");
					// Runs only after the whole feed has been read, so msgIDs has lost every ID
					// present in this feed.
					ItemStore.cleanup(msgIDs);
					Log.println("Completed Cleanup.");

					ItemStore.getSemaphore().release();
					// Released: the catch below must not release it again.
					msgIDs = null;

					// items.txt is recreated on each update, with one toString line per stored
					// record.
					ProgramLog itemLog = new ProgramLog(false, this.Settings.getProgramFolderPath()+"bin\\items.txt",false);
					for(int i=0;i<ItemStore.size();i++)
					{
						itemLog.println(ItemStore.get(i).getTrafficItem().toString());
					}

				}
				

				// The thread sleeps whether or not the feed changed.
				Thread.sleep(Settings.getRefreshInterval());
			}

			catch(Exception e)
			{
				Log.println(e.toString());
				e.printStackTrace();
				// A pass cut short gives the permit back, and the next pass reads the feed again
				// even if its generation_time is unchanged.
				if(msgIDs != null)
				{
					ItemStore.getSemaphore().release();
					timeStamp = "";
				}
				// Connection failed, wait one minute then retry.
				Log.println("Error connecting to feed, will try again in 60seconds");
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} // while(true) loop
	}
	
	
	private void setProxy()
	{
		if(Settings.getUseProxy())
		{
			Log.println("Using Proxy Settings.");
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", Settings.getProxyAddress());
			System.getProperties().put("proxyPort", Settings.getProxyPortNum());
		}
		
	}
	
	/**
	 * Returns the quoted attribute value that follows identifier= in the line
	 */
	private String getData(String line, String identifier)
	{
		String result = "";
		int current = 0;
		
		// Skips the identifier, the = and the opening quote (length + 2), then collects characters
		// up to the next quote. For example, in a="bc" d="ef" with identifier d, indexOf gives 7,
		// the start becomes 10, and the result is "ef". Only the first occurrence is used, and the
		// value must close with a quote on the same line.
		current = line.indexOf(identifier+"=");
		
		current += identifier.length() + 2;
		
		boolean stop = false;
					
		while(!stop)
		{
			char ch = line.charAt(current);
			
			if(ch == '\"')
				stop = true;					
			else 
				result+=ch;
			
			current++;
		}
		
		return result;
	}

	/**
	 * Method for returning data for summary tag
	 */
	private String getSummary(String line)
	{
		// Returns the text between the first "\">" and the first "</" on the line. For example,
		// <summary lang="en">Queue</summary> gives "Queue". Both markers must be on the same line.
		return line.substring(line.indexOf("\">")+2, line.indexOf("</"));
	}
}
