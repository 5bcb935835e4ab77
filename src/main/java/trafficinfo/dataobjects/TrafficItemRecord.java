package trafficinfo.dataobjects;

/**
 * Pairs a feed message id with its item. The id is fixed at construction, but the item can be
 * replaced.
 */
public class TrafficItemRecord 
{

	private String msgID = null;
	private TrafficItem tItem = null;
	
	public TrafficItemRecord(String id, TrafficItem ti)
	{
		this.msgID = id;
		this.tItem = ti;
	}
	
	public String getMsgID()
	{
		return msgID;
	}
	
	public TrafficItem getTrafficItem()
	{
		return tItem;
	}
	
	public void setTrafficItem(TrafficItem item)
	{
		this.tItem = item;
	}
}
