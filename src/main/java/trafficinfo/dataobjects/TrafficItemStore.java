package trafficinfo.dataobjects;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

import trafficinfo.mytrafficinfo.TrafficInfo;

public class TrafficItemStore 
{

	/**
	 * Maps each TPML code to readable text; filled once in the constructor and only read after
	 * that.
	 */
	private Hashtable<String, String> tpmlCodes = null;
	private ArrayList<TrafficItemRecord> tItems = null;
	/**
	 * Holds the previous list between getMsgIDs and cleanup; it stays null until the first
	 * getMsgIDs call, so getFromTemp and cleanup need that call first.
	 */
	private ArrayList<TrafficItemRecord> tempStore = null;

	private Semaphore semaphore = null;

	public TrafficItemStore(TrafficInfo info)
	{
		// The codes file is read from bin under the configured program folder path before the list
		// is created.
		loadTPMLCodes(info.getConfig().getProgramFolderPath());

		this.tItems = new ArrayList<TrafficItemRecord>();
		// Single permit, so only one holder at a time; the feed thread takes it before getMsgIDs
		// and releases it after cleanup.
		this.semaphore = new Semaphore(1);

	}

	private void loadTPMLCodes(String path) 
	{
		final String file = path + "bin\\tpmlCodes.txt";
		this.tpmlCodes = new Hashtable<String, String>();

		String element = null;

		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			while((element = reader.readLine()) != null)
			{
				// Each line must be code=meaning. A line with no = or an empty side makes
				// nextToken throw, and the catch then ends loading while keeping the codes already
				// read.
				StringTokenizer tok = new StringTokenizer(element , "=");
				String code = tok.nextToken();
				String meaning = tok.nextToken();

				tpmlCodes.put(code, meaning);
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public int size()
	{
		return tItems.size();
	}

	public TrafficItemRecord get(int index)
	{
		return tItems.get(index);
	}
	
	public TrafficItemRecord getFromTemp(String msgID)
	{
		for(int i=0;i<tempStore.size();i++)
		{
			if(tempStore.get(i).getMsgID().equals(msgID))
			{
				return tempStore.get(i);
			}
		}
		
		return null;
	}
	
	public boolean containsMsg(String msgID)
	{
		for(int i=0;i<tItems.size();i++)
		{
			if(tItems.get(i).getMsgID().equals(msgID))
				return true;
		}
		
		return false;
	}

	public void add(TrafficItemRecord record)
	{
		TrafficItem item = record.getTrafficItem();
		String msgID = record.getMsgID();

		// Translation happens on every add, including re-adds from cleanup, where the already
		// translated text passes through unchanged unless it is itself a key.
		item.setSeverity(convertTPML(item.getSeverity()));
		item.setTrafficType(convertTPML(item.getTrafficType()));
		item.setDirection(convertTPML(item.getDirection()));

		// The new record wraps the same TrafficItem object, so changes to the item show through
		// both records.
		tItems.add(new TrafficItemRecord(msgID,item));
	}

	private String convertTPML(String code)
	{
		String meaning = null;
		if(code == null)
			return null;

		meaning = tpmlCodes.get(code);

		// Codes missing from the table, or mapped to the literal text null, are returned
		// unchanged.
		if(meaning == null || meaning.equals("null"))
			return code;

		return meaning;
	}

	public Semaphore getSemaphore() 
	{
		return semaphore;
	}

	public Hashtable<String, String> getMsgIDs()
	{
		Hashtable<String, String> msgIDs = new Hashtable<String, String>();

		for(int i=0;i<tItems.size();i++)
		{
			msgIDs.put(tItems.get(i).getMsgID(), "1");
		}

		// Side effect: the live list is empty from here until new records are added, so this call
		// must be followed by the adds and then by cleanup.
		prepareForUpdate();
		return msgIDs;
	}

	/**
	 * Moves the current items aside so the store can be refilled from a new feed
	 */
	private void prepareForUpdate()
	{
		this.tempStore = this.tItems;
		this.tItems = new ArrayList<TrafficItemRecord>();		
	}

	/**
	 * Re-adds items missing from the new feed, marked as cleared
	 */
	public void cleanup(Hashtable<String, String> msgIDs) 
	{
		// Old records are re-added only when the old list had more than twice as many records as
		// the new one. For example, 10 old and 4 new gives 10 > 8 and triggers it, while 10 old
		// and 5 new gives 10 > 10, which is false. By now msgIDs holds only the IDs not seen in
		// the new feed.
		if(tempStore.size() > 2*(this.tItems.size()))
		{
			for(Enumeration<String> e = msgIDs.keys(); e.hasMoreElements();)
			{
				String element = e.nextElement();
				TrafficItemRecord item = getFromTemp(element);
				
				// Skips severities that already contain CLEARED, so the prefix is not stacked on
				// every pass; severity must be non-null here.
				if(item != null && !item.getTrafficItem().getSeverity().contains("CLEARED"))
				{
					item.getTrafficItem().setSeverity("[CLEARED] " + item.getTrafficItem().getSeverity());
					add(item);
				}
			}
		}
	}
}
