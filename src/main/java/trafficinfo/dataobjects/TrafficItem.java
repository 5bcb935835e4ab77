/*
 * Holds one traffic message parsed from the feed, with every field kept as a plain string. The
 * three time setters pass their input through getTimeString before storing it, while every other
 * setter stores its argument as given. toString joins all ten fields with " ~ " between them, in
 * the order summary, severity, start, end, type, direction, road, junction, town/county and
 * generation time.
 */
package trafficinfo.dataobjects;

public class TrafficItem 
{

	private String summary = null;

	private String severity = null;

	private String startTime = null;

	private String endTime = null;

	private String trafficType = null;

	private String direction = null;

	private String roadName = null;

	private String roadJunction = null;

	private String townCounty = null;

	private String msgGenTime = null;

	/**
	 * Converts a TPML date and time into dd/MM/yyyy HH:mm format
	 */
	private String getTimeString(String time) 
	{
		String result = "";

		// Fixed offsets read the year from characters 0-3, the month from 5-6, the day from 8-9,
		// the hour from 11-12 and the minute from 14-15. Input laid out as yyyy-MM-ddTHH:mm
		// therefore becomes dd/MM/yyyy HH:mm. Input shorter than 16 characters throws
		// StringIndexOutOfBoundsException.
		result = time.substring(8,10);
		result = result + "/" + time.substring(5,7);
		result = result + "/" + time.substring(0,4);

		result += " ";

		result = result + time.substring(11,13);
		result += ":";
		result = result + time.substring(14,16);

		return result;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public void setSeverity(String severity)
	{
		this.severity = severity;
	}

	public void setStartTime(String time)
	{
		// Stores the reformatted text, so getStartTime returns dd/MM/yyyy HH:mm rather than the
		// raw feed value; a null argument throws NullPointerException in substring.
		this.startTime = getTimeString(time);
	}

	public void setEndTime(String time)
	{
		this.endTime = getTimeString(time);
	}

	public void setTrafficType(String type)
	{
		this.trafficType = type;
	}

	public void setDirection(String direction)
	{
		this.direction = direction;
	}

	public void setRoadName(String name)
	{
		this.roadName = name;
	}

	public void setJunction(String junction)
	{
		this.roadJunction = junction;
	}

	public void setTownCounty(String name)
	{
		this.townCounty = name;
	}

	public void setMsgGenTime(String time)
	{
		this.msgGenTime = getTimeString(time);
	}

	public String getSummary()
	{
		return this.summary;
	}

	public String getSeverity()
	{
		return this.severity;
	}

	public String getStartTime()
	{
		return this.startTime;
	}

	public String getEndTime()
	{
		return this.endTime;
	}

	public String getTrafficType()
	{
		return this.trafficType;
	}

	public String getDirection()
	{
		return this.direction;
	}

	public String getRoadName()
	{
		return this.roadName;
	}

	public String getRoadJunction()
	{
		return this.roadJunction;
	}

	public String getTownCounty() 
	{
		return this.townCounty;
	}

	public String getMsgGenTime()
	{
		return this.msgGenTime;
	}


	@Override
	public String toString() 
	{
		// Null fields print as the word null; this is the line format the feed thread writes to
		// items.txt.
		return getSummary() + " ~ " + getSeverity() + " ~ " + getStartTime() + " ~ " + getEndTime() + " ~ " + getTrafficType() + " ~ " + getDirection() + " ~ " + getRoadName()
		+ " ~ " + getRoadJunction() + " ~ " + getTownCounty() + " ~ " + getMsgGenTime();
	}


}
