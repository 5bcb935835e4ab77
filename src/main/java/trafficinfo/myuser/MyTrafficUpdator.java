/*
 * Background thread that rebuilds one user's traffic list. Each pass it takes the store's
 * semaphore and keeps every item that at least one applied filter accepts. Kept items are checked
 * against the user's alerts. It then releases the semaphore, hands the list to the user, refreshes
 * the display and sleeps for the user's refresh interval. wantedItem and checkAlert share their
 * matching rules, in which an empty or '*' field matches anything; checkAlert adds a time-of-day
 * window.
 */
package trafficinfo.myuser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import trafficinfo.dataobjects.Alert;
import trafficinfo.dataobjects.Filter;
import trafficinfo.dataobjects.TrafficItem;
import trafficinfo.dataobjects.TrafficItemStore;

public class MyTrafficUpdator extends Thread {
	
	private ArrayList<Filter> myFilters = null;
	private ArrayList<Alert> myAlerts = null;
	private TrafficItemStore ItemStore = null;
	private User myUser = null;
	/**
	 * Milliseconds between passes. It starts at two minutes (120000) and is reset each pass from
	 * the user's setting in minutes, e.g. "5" gives 300000.
	 */
	private int refreshInterval = 2 * 60 * 1000;
	
	public MyTrafficUpdator(User user){
		myAlerts = user.getMyAlerts();
		myFilters = user.getMyFilters();
		ItemStore = user.getItemStore();
		myUser = user;
	}
	
	public void run(){
		while(true){
			try{
				// The user's lists are replaced on a restore, so take the current ones each pass.
				myAlerts = myUser.getMyAlerts();
				myFilters = myUser.getMyFilters();
				ArrayList<TrafficItem> mytraffic = new ArrayList<TrafficItem>();
				ItemStore.getSemaphore().acquire();
				// An empty store releases the semaphore and starts the next pass at once, without
				// sleeping.
				if (ItemStore.size() == 0 ){
					ItemStore.getSemaphore().release();
					continue;
				}
				// The scan and all alert checks run while the semaphore is held.
				for (int x = 0; x < ItemStore.size(); x++){
					TrafficItem item = ItemStore.get(x).getTrafficItem();
					boolean ok = false;
					// Filters are OR-ed: the first one that accepts the item sets ok, and later
					// filters are not tested.
					for(int y = 0; y < myFilters.size(); y++){
						if (!ok)
							if (wantedItem(item,myFilters.get(y))){
								ok = true;
						}
					}
					if (ok){
						mytraffic.add(item);
						checkAlerts(item);
					}
				}
				ItemStore.getSemaphore().release();
				myUser.setMyTraffic(mytraffic);
				try{
					refreshInterval = Integer.parseInt(myUser.getRefreshInterval()) * 60 * 1000;
				}catch (NumberFormatException e){
					// An interval that is not a whole number of minutes keeps the last one.
				}
				myUser.updateTrafficDisplay();
				// updateNow() interrupts this sleep; the catch below goes on to the next pass
				Thread.sleep(refreshInterval);
			}catch (Exception e){
			}
		}
	}
	
	/**
	 * Matches one item against one filter. A filter that is not applied never matches.
	 */
	private boolean wantedItem(TrafficItem item, Filter filter){
		
		boolean town = true,road = true,junction = true,severity = true;
		String thisTown = filter.getTownName().toUpperCase();
		String thisRoad = filter.getRoadName().toUpperCase();
		String thisJunction = filter.getJunctionName().toUpperCase();
		String thisSeverity = filter.getSeverity();
		
		if (!filter.isApplied())
			return false;
		
		if (!thisTown.equals("*") && !thisTown.equals("")){
			
			town = false;
			// A town matches at a word start in the summary (a space plus the name) or anywhere in
			// the town/county text, ignoring case.
			if (item.getSummary().toUpperCase().contains(" "+thisTown) || item.getTownCounty().toUpperCase().contains(thisTown))
				town = true;
		}
		
		if (!thisSeverity.equals("*") && !thisSeverity.equals("")){
			
			severity = false;
			if (item.getSeverity().equals(thisSeverity))
				severity = true;
			// A severity starting with '*' is a case-insensitive substring match, e.g. *HIGH
			// matches Very High.
			if (thisSeverity.startsWith("*") && item.getSeverity().toUpperCase().contains(thisSeverity.toUpperCase().substring(1)))
				severity = true;
		}
		
		if (!thisRoad.equals("*") && !thisRoad.equals("")){
			
			road = false;
			// The road must be followed by a space, so M6 matches "M6 northbound" but not "M60". A
			// space is appended to the item's road name so that a name ending in the road still
			// matches.
			if (item.getSummary().toUpperCase().contains(thisRoad+" ") || (item.getRoadName()+" ").toUpperCase().contains(thisRoad+" "))
				road = true;
			
			// The junction is tested only when a road is given and the item has a junction. It
			// matches a space plus the junction in the junction text, or "J" plus it in the
			// summary. Both tests compare the upper-cased filter value without upper-casing the
			// item.
			if (!thisJunction.equals("*") && !thisJunction.equals("") && item.getRoadJunction() != null){
				
				junction = false;
				if (item.getRoadJunction().contains(" "+thisJunction) || item.getSummary().contains("J"+thisJunction))
					junction = true;
			}
		}
		
		if (town && severity && road && junction)
			return true;
		return false;
	}
	
	public void updateNow(){
		interrupt();
	}
	
	private void checkAlerts(TrafficItem item) {
		// Only the first matching alert counts: setting x to the size ends the loop, so setAlert
		// runs at most once per item.
		for (int x=0;x<myAlerts.size();x++){
			if (checkAlert(item,myAlerts.get(x))){
				myUser.setAlert(item);
				x = myAlerts.size();
			}
		}
	}
	
	private boolean checkAlert(TrafficItem item, Alert alert) {
		
		boolean town = true,road = true,junction = true,severity = true,time = true;
		String thisTown = alert.getTownName().toUpperCase();
		String thisRoad = alert.getRoadName().toUpperCase();
		String thisJunction = alert.getJunctionName().toUpperCase();
		String thisSeverity = alert.getSeverity();
			
		if (!alert.isApplied())
			return false;
		
		if (!thisTown.equals("*") && !thisTown.equals("")){
			
			town = false;
			if (item.getSummary().toUpperCase().contains(" "+thisTown) || item.getTownCounty().toUpperCase().contains(thisTown))
				town = true;
		}
		
		if (!thisSeverity.equals("*") && !thisSeverity.equals("")){
			
			severity = false;
			// Unlike filters, alert severity must match exactly; a leading '*' is not treated as a
			// wildcard here.
			if (item.getSeverity().equals(thisSeverity))
				severity = true;
		}
		
		if (!thisRoad.equals("*") && !thisRoad.equals("")){
			
			road = false;
			if (item.getSummary().toUpperCase().contains(thisRoad+" ") || (item.getRoadName()+" ").toUpperCase().contains(thisRoad+" "))
				road = true;
			
			if (!thisJunction.equals("*") && !thisJunction.equals("") && item.getRoadJunction() != null){
				
				junction = false;
				if (item.getRoadJunction().contains(" "+thisJunction) || item.getSummary().contains("J"+thisJunction))
					junction = true;
			}
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Calendar time1  = Calendar.getInstance();
		Calendar time2  = Calendar.getInstance();
		try {
			// If a time fails to parse, its calendar keeps the current time.
			time1.setTime(sdf.parse(alert.getTime1()));
			time2.setTime(sdf.parse(alert.getTime2()));
		} catch (ParseException e) {
			
			e.printStackTrace();
		}
		Calendar now = Calendar.getInstance();
		// A window whose start is after its end runs over midnight.
		if (compare(time1,time2) <= 0 ? (compare(time1,now)>0 || compare(time2,now)<0)
				: (compare(time1,now)>0 && compare(time2,now)<0)){
			// E.g. for a window of 22:00–06:00 at 12:00, the start is after now and the end is
			// before it, so the alert is outside its window.
			time = false;
		}
		
		if (time && town && severity && road && junction)
			return true;
		return false;
	}
	
	/**
	 * Returns start minus end in milliseconds, using only hour and minute, with both placed on the
	 * same fixed day. A negative result means the start is earlier, e.g. 08:00 against 09:30 gives
	 * -5400000.
	 */
	static public long compare(Calendar startDate, Calendar endDate) {
		Calendar date1 = new GregorianCalendar(2005, 9, 22, startDate.get(Calendar.HOUR_OF_DAY), startDate
				.get(Calendar.MINUTE), 0);
		Calendar date2 = new GregorianCalendar(2005, 9, 22, endDate.get(Calendar.HOUR_OF_DAY), endDate
				.get(Calendar.MINUTE), 0);
		long diff = date1.getTimeInMillis() - date2.getTimeInMillis();
		return diff;
	}
	
}
