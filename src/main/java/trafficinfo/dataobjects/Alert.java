package trafficinfo.dataobjects;

/**
 * This class holds information with regards to 1 alert
 *
 */

public class Alert 
{

	/**
	 * instance variable to hold the user defined name for the alert
	 */
	private String alertName = null;
	/**
	 * instance variable to hold the road the alert should be applied too
	 */
	private String roadName = null;
	/**
	 * instance variable to hold the severity (i.e. minor, slight, serious) the alert should be applied to
	 */
	private String severity = null;
	/**
	 * 	instance variable to hold town name which the alert should be applied to
	 */
	private String townName = null;
	/**
	 * instance variable to hold junction the alert should be applied to
	 */
	private String junctionName = null;
	/**
	 * instance variable to hold a boolean value applied, when true, the alert gives an alert, when false, the alert is there for information and does not provide an alert of any kind
	 */
	private boolean applied = false;
	/**
	 * instance variable to hold the time the alert will come into effect
	 */
	private String time1 = null;
	/**
	 * instance variable to hold the time the alert will expire at
	 */
	private String time2 = null;
	/**
	 * instance variable to hold whether the alert is given with or without sound
	 */
	private int alertType = 0;
	
	/**
	 * final variable to represent an alert that has sound and will display
	 */
	public static final int WITHSOUND = 0;
	/**
	 * final variable to represent an alert that has no sound and will be displayed
	 */
	public static final int WITHOUTSOUND = 1;


	/**
	 * Constructor - Sets the instance variables value with the values passed in
	 * @param alertName - instance variable to hold the user defined name for the alert
	 * @param severity - instance variable to hold the severity (i.e. minor, slight, serious) the alert should be applied to
	 * @param roadName - instance variable to hold the road the alert should be applied too
	 * @param junctionName - instance variable to hold junction the alert should be applied to
	 * @param townName - instance variable to hold town name which the alert should be applied to
	 * @param time1 - time the alert should come into effect
	 * @param time2 - time the alert should expire
	 * @param type 0 - with sound, 1 - without sound
	 */
	public Alert(String alertName, String severity, String roadName, String junctionName, String townName, String time1, String time2, int type)
	{
		// The applied flag is not a parameter, so a new alert always starts with applied false
		// until setApplied or toggleApply changes it. The type is stored as given, with no check
		// that it is WITHSOUND or WITHOUTSOUND.
		this.alertName = alertName;
		this.roadName = roadName;
		this.severity = severity;
		this.townName = townName;
		this.junctionName = junctionName;
		this.time1 = time1;
		this.time2 = time2;
		this.alertType = type;
	}

	/**
	 * getter method that return the value of instance variable alertName
	 * @return alertName
	 */
	public String getAlertName() {
		return alertName;
	}
	
	/**
	 * getter method that return the value of instance variable junctionName
	 * @return junctionName
	 */
	public String getJunctionName() {
		return junctionName;
	}
	
	/**
	 * getter method that return the value of instance variable RoadName
	 * @return RoadName
	 */
	public String getRoadName() {
		return roadName;
	}

	/**
	 * getter method that return the value of instance variable severity
	 * @return severity
	 */
	public String getSeverity() {
		return severity;
	}

	/**
	 * getter method that return the value of instance variable townName
	 * @return townName
	 */
	public String getTownName() {
		return townName;
	}

	/**
	 * Setter method that stores the value of alertName in the instance variable with the same identifier
	 * @param alertName - the value which is to be stored
	 */
	public void setAlertName(String alertName) {
		this.alertName = alertName;
	}

	/**
	 * Setter method that stores the value of junctionName in the instance variable with the same identifier
	 * @param junctionName - the value which is to be stored
	 */
	public void setJunctionName(String junctionName) {
		this.junctionName = junctionName;
	}

	/**
	 * Setter method that stores the value of roadName in the instance variable with the same identifier
	 * @param roadName - the value which is to be stored
	 */
	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}

	/**
	 * Setter method that stores the value of severity in the instance variable with the same identifier
	 * @param severity - the value which is to be stored
	 */
	public void setSeverity(String severity) {
		this.severity = severity;
	}

	/**
	 * Setter method that stores the value of townName in the instance variable with the same identifier
	 * @param townName - the value which is to be stored
	 */
	public void setTownName(String townName) {
		this.townName = townName;
	}

	/**
	 * Setter method that stores the value of applied in the instance variable with the same identifier
	 * @param applied - the value which is to be stored
	 */
	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	/**
	 * getter method that return the value of instance variable applied
	 * @return applied
	 */
	public boolean isApplied() {
		return applied;
	}
	
	/**
	 * Toggles the value of applied
	 */
	public void toggleApply()
	{
		// Flips applied, so two calls in a row leave it as it was.
		if(applied)
			applied = false;
		else
			applied = true;
	}
	
	/**
	 * getter method that return the value of instance variable alertType
	 * @return alertType
	 */
	public int getAlertType()
	{
		return alertType;
	}
	
	/**
	 * getter method that return the value of instance variable time1
	 * @return time1
	 */
	public String getTime1()
	{
		return time1;
	}
	
	/**
	 * getter method that return the value of instance variable time2
	 * @return time2
	 */
	public String getTime2()
	{
		return time2;
	}
	
	/**
	 * Setter method that stores the value of alertType in the instance variable with the same identifier
	 * @param alertType - the value which is to be stored
	 */
	public void setAlertType(int alertType)
	{
		// Any int is accepted; only 0 (WITHSOUND) and 1 (WITHOUTSOUND) have a named meaning in
		// this class.
		this.alertType = alertType;
	}
	
	/**
	 * Setter method that stores the value of time1 in the instance variable with the same identifier
	 * @param time1 - the value which is to be stored
	 */
	public void setTime1(String time1)
	{
		// The time is kept as text with no format check and is written into the Time1 element
		// exactly as given.
		this.time1 = time1;
	}
	
	/**
	 * Setter method that stores the value of time2 in the instance variable with the same identifier
	 * @param time2 - the value which is to be stored
	 */
	public void setTime2(String time2)
	{
		// The time is kept as text with no format check and is written into the Time2 element
		// exactly as given.
		this.time2 = time2;
	}
	
	/**
	 * Makes an XML representation of this object and returns it
	 * @return XML representation of this object
	 */
	public String toXML()
	{
		// Builds one Alert element with its children in a fixed order: Name, Severity, RoadName,
		// JunctionName, TownName, Time1, Time2, Type, Applied. Field values are inserted as they
		// stand, so a null field becomes the text "null". Type is written as its number and
		// Applied as "true" or "false". There is no declaration or root element, so the fragment
		// is meant to be placed inside a larger document.
		String XML = "" +
		"\n\t<Alert>"+
			"\n\t\t<Name>"+this.alertName+"</Name>" +
			"\n\t\t<Severity>"+this.severity+"</Severity>"+
			"\n\t\t<RoadName>"+this.roadName+"</RoadName>"+
			"\n\t\t<JunctionName>"+this.junctionName+"</JunctionName>"+
			"\n\t\t<TownName>"+this.townName+"</TownName>"+
			"\n\t\t<Time1>"+this.time1+"</Time1>"+
			"\n\t\t<Time2>"+this.time2+"</Time2>"+
			"\n\t\t<Type>"+this.alertType+"</Type>"+
			"\n\t\t<Applied>"+this.isApplied()+"</Applied>"+
		"\n\t</Alert>";
		
		return XML;
	}
}
