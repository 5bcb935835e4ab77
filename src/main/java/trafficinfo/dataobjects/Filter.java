package trafficinfo.dataobjects;

/**
 * This class holds information with regards to 1 filter
 *
 */

public class Filter 
{
	/**
	 * instance variable to hold the user defined name of the filter
	 */
	private String filterName = null;
	/**
	 * instance variable to hold the road the filter should be applied too
	 */
	private String roadName = null;
	/**
	 * instance variable to hold the severity (i.e. minor, slight, serious) the filter should be applied to
	 */
	private String severity = null;
	/**
	 * 	instance variable to hold town name which the filter should be applied to
	 */
	private String townName = null;
	/**
	 * instance variable to hold junction the filter should be applied to
	 */
	private String junctionName = null;
	/**
	 * instance variable to hold whether the filter is applied
	 */
	private boolean applied = true;


	/**
	 * Constructor - Sets the instance variables value with the values passed in
	 * @param filterName - instance variable to hold the user defined name of the filter
	 * @param severity - instance variable to hold the severity (i.e. minor, slight, serious) the filter should be applied to
	 * @param roadName - instance variable to hold the road the filter should be applied too
	 * @param junctionName - instance variable to hold junction the filter should be applied to
	 * @param townName - instance variable to hold town name which the filter should be applied to
	 */
	public Filter(String filterName, String severity, String roadName, String junctionName, String townName)
	{
		// The applied flag is not a parameter, so a new filter always starts with applied true,
		// unlike Alert, which starts false.
		this.filterName = filterName;
		this.roadName = roadName;
		this.severity = severity;
		this.townName = townName;
		this.junctionName = junctionName;
	}

	/**
	 * getter method that return the value of instance variable filterName
	 * @return filterName
	 */
	public String getFilterName() {
		return filterName;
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
	 * Setter method that stores the value of filterName in the instance variable with the same identifier
	 * @param filterName - the value which is to be stored
	 */
	public void setFilterName(String filterName) {
		this.filterName = filterName;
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
		// Filter XML records this value, so the state set here is kept when the filter is written
		// out.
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
	 * Toggles the applied instance variable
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
	 * Makes an XML representation of this object and returns it
	 * @return XML representation of this object
	 */
	public String toXML()
	{
		// Uses the same child layout as Alert.toXML, but without Time1, Time2 and Type. Field
		// values are inserted as they stand, so a null field becomes the text "null".
		String XML = "" +
		"\n\t<Filter>"+
				"\n\t\t<Name>"+this.filterName+"</Name>"+
				"\n\t\t<Severity>"+this.severity+"</Severity>"+
				"\n\t\t<RoadName>"+this.roadName+"</RoadName>"+
				"\n\t\t<JunctionName>"+this.junctionName+"</JunctionName>"+
				"\n\t\t<TownName>"+this.townName+"</TownName>"+
				"\n\t\t<Applied>"+this.isApplied()+"</Applied>"+
		"\n\t</Filter>";
		
		return XML;
	}
}
