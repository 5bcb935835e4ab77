/*
 * Pairs a feed message ID with its parsed TrafficItem; the ID is fixed at construction, while the
 * item can be replaced through setTrafficItem.
 */
package trafficinfo.dataobjects;

public class TrafficItemRecord 
{

	private String msgID = null;
	private TrafficItem trafficItem = null;
	
	public TrafficItemRecord(String msgID, TrafficItem trafficItem)
	{
		this.msgID = msgID;
		this.trafficItem = trafficItem;
	}
	
	public String getMsgID()
	{
		return msgID;
	}
	
	public TrafficItem getTrafficItem()
	{
		return trafficItem;
	}
	
	public void setTrafficItem(TrafficItem item)
	{
		this.trafficItem = item;
	}
}
