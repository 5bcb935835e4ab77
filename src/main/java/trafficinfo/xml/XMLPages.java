/*
 * Builds the XML page markup for each screen of a traffic-information phone menu. Every public
 * method creates a fresh XmlGenerator, sets a title, the servlet URL and the content (list rows,
 * text fields, choice groups or string items), adds command buttons whose "command" values name
 * the next screen or action, and returns getXml(). The only shared state is imgPath and
 * servletURL, so setImagesPath and setServletURL should be called before any page is built. List
 * screens fall back to a single explanatory row when their list is empty. The two traffic lists
 * page through items 50 at a time and carry the current offset in a Start hidden field.
 */
package trafficinfo.xml;

import java.util.ArrayList;

import trafficinfo.dataobjects.Alert;
import trafficinfo.dataobjects.Filter;
import trafficinfo.dataobjects.TrafficItem;

public class XMLPages
{
    /**
     * Prefix joined directly to every icon file name; while unset it is null, and string
     * concatenation then gives paths such as "nullslight.PNG".
     */
    private String imgPath = null;
    /**
     * Base URL given to SetUrl on every list and form page; it always ends in "/" once
     * setServletURL has run, and is null before that.
     */
    private String servletURL = null;

    //what kind of output is this a request for?
    private int outputType = 0;
    /**
     * Values meant for outputType; the no-argument constructor leaves outputType at 0, which
     * equals OPTIPOINT_COLOURIMAGES.
     */
    public static final int OPTIPOINT_COLOURIMAGES = 0;
    public static final int OPTIPOINT_TEXTONLY = 1;
    public static final int OPENSTAGE = 2;
    

    /**
     * Stores the requested output type; the page builders here produce the same markup whatever
     * value is stored.
     */
    public XMLPages(int outputType)
    {
        this.outputType = outputType;
    }

    /**
     * Leaves outputType at its default 0 and both paths null until the setters are called.
     */
    public XMLPages()
    {

    }

    /**
     * Appends "/" to whatever is passed, so "/traffic" becomes "/traffic/" and an argument already
     * ending in "/" gets a second one.
     */
    public void setServletURL(String inServletURL)
    {
        servletURL = inServletURL + "/";
    }

    /**
     * Stored as given with no separator added, so a value like "img/" is needed for "img/" +
     * "slight.PNG" to form a path.
     */
    public void setImagesPath(String inImgPath)
    {
        imgPath = inImgPath;
    }

    /**
     * Top-level menu with five icon rows, each sending a command that names a screen, plus an
     * About button whose ShowSplash command leads to the splash page.
     */
    public String getMainMenu()
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
        page.SetTitle("Main Menu");
        page.SetUrl(servletURL);

        page.AddListItem("View My Traffic Reports", "command", "ViewTraffic", imgPath+"trafficlights_open_trans.PNG");
        page.AddListItem("Check for Traffic Reports", "command", "SearchTraffic", imgPath+"search_open_trans.PNG");
        page.AddListItem("My Filters", "command", "MyFilters", imgPath+"filter_open_trans.PNG");
        page.AddListItem("My Alerts", "command", "MyAlerts", imgPath+"alert_open_trans.PNG");
        page.AddListItem("Settings", "command", "Settings", imgPath+"settings_open_trans.PNG");

        page.AddHidden("PHONENUMBER", "phonenumber", "");

        page.AddCommandButton("UPDATE", "About", "command", "ShowSplash",false, "");
        return page.getXml();
    }

    /**
     * Sub-menu whose four rows send ApplyFilters, CreateNewFilter, EditFilter and DeleteFilter;
     * Back returns to MainMenu.
     */
    public String getMyFilters()
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
        page.SetTitle("My Filters");
        page.SetUrl(servletURL);

        page.AddListItem("Apply Filters", "command", "ApplyFilters", imgPath+"filter_apply.PNG");
        page.AddListItem("Create New Filter", "command", "CreateNewFilter", imgPath+"filter_new.PNG");
        page.AddListItem("Edit Filter", "command", "EditFilter", imgPath+"filter_edit.PNG");
        page.AddListItem("Delete Filter", "command", "DeleteFilter", imgPath+"filter_delete.PNG");
        
        page.AddCommandButton("UPDATE", "Back", "command", "MainMenu",false, "0");
        
        page.AddHidden("PHONENUMBER", "phonenumber", "");
        return page.getXml();
    }

    /**
     * Alert counterpart of getMyFilters, with the same four-row layout and Back to MainMenu.
     */
    public String getMyAlerts()
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
        page.SetTitle("My Alerts");
        page.SetUrl(servletURL);

        page.AddListItem("Apply Alerts", "command", "ApplyAlerts", imgPath+"alert_apply.PNG");
        page.AddListItem("Create New Alert", "command", "CreateNewAlert", imgPath+"alert_create.PNG");
        page.AddListItem("Edit Alert", "command", "EditAlert", imgPath+"alert_edit.PNG");
        page.AddListItem("Delete Alert", "command", "DeleteAlert", imgPath+"alert_delete.PNG");
        
        page.AddCommandButton("UPDATE", "Back", "command", "MainMenu",false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");
        return page.getXml();
    }

    /**
     * Form whose three fields start as "*" and are submitted under the names TownCounty, RoadName
     * and JunctionName along with the Search command.
     */
    public String getSearchTraffic()
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Search Traffic Criteria");
        page.SetUrl(servletURL);

        page.AddTextField("Town/County", "*", "30", "ANY", "TownCounty");
        page.AddTextField("Road Name", "*", "50", "ANY", "RoadName");
        page.AddTextField("Junction Name", "*", "30", "ANY", "JunctionName");

        page.AddCommandButton("SELECT", "Search", "command", "Search", false, "");
        page.AddCommandButton("UPDATE", "Back", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");
        return page.getXml();
    }

    /**
     * Lists every filter with a tick box drawn as text; the list must be non-null because size()
     * is called on it first, and an empty list produces a single row that leads back to MyFilters.
     */
    public String getApplyFilters(ArrayList<Filter> applyFiltersList)
    {
        String result = null;

        if (applyFiltersList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Apply Filters");
            page.SetUrl(servletURL);

            page.AddListItem("You have no filters to apply", "command", "MyFilters", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             page.SetTitle("Apply Filters");
             page.SetUrl(servletURL);

            for (int x = 0; x < applyFiltersList.size(); x ++)
            {
                String filterText = null;
                // An applied filter shows as "[X] name" and any other as "[  ] name", so the row
                // text reflects the state at the time the page is built.
                if (applyFiltersList.get(x).isApplied())
                {
                    filterText = "[X] " + applyFiltersList.get(x).getFilterName();
                }
                else
                {
                    filterText = "[  ] " + applyFiltersList.get(x).getFilterName();
                }
                // The command is the prefix plus the zero-based position, so the third filter in
                // the list sends filter2.
                page.AddListItem(filterText, "command", "filter"+x,"");
                
            }

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Same layout as getApplyFilters, using alert names and commands alert0, alert1 and so on,
     * with MyAlerts as the way back.
     */
    public String getApplyAlerts(ArrayList<Alert> applyAlertsList)
    {
        String result = null;

        if (applyAlertsList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Apply Alerts");
            page.SetUrl(servletURL);

            page.AddListItem("You have no alerts to apply", "command", "MyAlerts", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             page.SetTitle("Apply Alerts");
             page.SetUrl(servletURL);

            for (int x = 0; x < applyAlertsList.size(); x ++)
            {
                String alertText = null;
                if (applyAlertsList.get(x).isApplied())
                {
                    alertText = "[X] " + applyAlertsList.get(x).getAlertName();
                }
                else
                {
                    alertText = "[  ] " + applyAlertsList.get(x).getAlertName();
                }
                page.AddListItem(alertText, "command", "alert"+x,"");
                
            }

            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Shows one page of up to 50 traffic items starting at the zero-based index start; an empty
     * list gives a single "no incidents" row with Back and Refresh buttons instead.
     */
    public String getViewTraffic(ArrayList<TrafficItem> trafficDetailsList, int start)
    {

        int end = 0;
        TrafficItem item = null;
        String result = null;

        if (trafficDetailsList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("View My Traffic Reports");
            page.SetUrl(servletURL);

            page.AddListItem("There are no traffic incidents to report", "command", "MainMenu", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MainMenu",false, "");
            page.AddCommandButton("UPDATE", "Refresh", "command", "ViewTraffic",true, "300");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            // set end correctly
             if (trafficDetailsList.size() - start > 50)
             {
                 end = start + 50;
             }
             else
             {
                 end = trafficDetailsList.size();
             }
             page.SetTitle("View Traffic (" + (start+1) + "-" + end + " of " +
                                           trafficDetailsList.size()+ ")");
             page.SetUrl(servletURL);

            // x is the absolute list index, so the first row on the second page sends ViewTRAF50,
            // not ViewTRAF0; a start at or beyond the list size adds no rows, and a negative start
            // makes get throw.
            for (int x = start; x < end; x ++)
            {
                item = trafficDetailsList.get(x);
                // Each row's icon comes from the item's severity text, so getSeverity must return
                // non-null for every listed item.
                String severityImage = getSeverityImage(item.getSeverity());

                page.AddListItem(item.getSummary(), "command", "ViewTRAF"+x, severityImage);
            }

            // Back and More, sending LessViewResults and MoreViewResults, appear only while items
            // remain after end; on the last page Back goes to MainMenu instead.
            if (end < trafficDetailsList.size())
            {
                page.AddCommandButton("UPDATE", "Back", "command", "LessViewResults", false, "");
                page.AddCommandButton("UPDATE", "More", "command", "MoreViewResults", false, "");

            }
            else
            {
                page.AddCommandButton("UPDATE", "Back", "command", "MainMenu",false, "");
            }

            page.AddHidden("PHONENUMBER", "phonenumber", "");
            // Echoes the offset used for this page back with the next request, as a decimal
            // string.
            page.AddHidden("", "Start", start + "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Lists alert names for editing; an empty list gives one row and a Back button, both sending
     * MyAlerts.
     */
    public String getEditAlerts(ArrayList<Alert> editAlertList)
    {
        String result = null;

        if (editAlertList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Search Results");
            page.SetUrl(servletURL);

            page.AddListItem("You have no alerts to edit", "command", "MyAlerts", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             page.SetTitle("Edit Alert");
             page.SetUrl(servletURL);

            for (int x = 0; x < editAlertList.size(); x ++)
            {
                String alertText = editAlertList.get(x).getAlertName();
                               

                // The row command is EditingAlert plus the zero-based position, e.g. EditingAlert0
                // for the first alert.
                page.AddListItem(alertText, "command", "EditingAlert"+x,"");
                
            }

            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Filter counterpart of getEditAlerts, sending EditingFilter0, EditingFilter1 and so on, with
     * MyFilters as the way back.
     */
    public String getEditFilters(ArrayList<Filter> editFilterList)
    {
        String result = null;

        if (editFilterList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Apply Filters");
            page.SetUrl(servletURL);

            page.AddListItem("You have no filters to edit", "command", "MyFilters", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             page.SetTitle("Edit Filter");
             page.SetUrl(servletURL);

            for (int x = 0; x < editFilterList.size(); x ++)
            {
                String filterText = editFilterList.get(x).getFilterName();
                               

                page.AddListItem(filterText, "command", "EditingFilter"+x,"");
                
            }

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Lists filter names for deletion; an empty list gives one row and a Back button that lead to
     * MyFilters.
     */
    public String getDeleteFilters(ArrayList<Filter> deleteFilterList)
    {
        String result = null;

        if (deleteFilterList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Delete Filters");
            page.SetUrl(servletURL);

            page.AddListItem("You have no filters to delete", "command", "MyFilters", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             page.SetTitle("Delete Filters");
             page.SetUrl(servletURL);

            for (int x = 0; x < deleteFilterList.size(); x ++)
            {
                String filterText = deleteFilterList.get(x).getFilterName();
                               

                // Rows send DeleteFilter followed by a position, e.g. DeleteFilter0, which differs
                // from the bare DeleteFilter command sent by the My Filters menu.
                page.AddListItem(filterText, "command", "DeleteFilter"+x,"");
                
            }

            page.AddCommandButton("UPDATE", "Back", "command", "MyFilters",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }

    /**
     * Lists alert names for deletion, sending DeletingAlerts followed by the zero-based position;
     * an empty list gives one row leading to MyAlerts.
     */
    public String getDeleteAlerts(ArrayList<Alert> deleteAlertsList)
    {
        String result = null;

        if (deleteAlertsList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Apply Alerts");
            page.SetUrl(servletURL);

            page.AddListItem("You have no alerts to delete", "command", "MyAlerts", "");

            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Delete Alerts");
            page.SetUrl(servletURL);

            for (int x = 0; x < deleteAlertsList.size(); x ++)
            {
                String alertText = deleteAlertsList.get(x).getAlertName();


                page.AddListItem(alertText, "command", "DeletingAlerts"+x,"");

            }

            // An extra last row whose label is written with character entities for the less-than
            // signs; like the Back button, it sends MyAlerts.
            page.AddListItem("&lt;&lt;&lt; Back", "command", "MyAlerts","");
            page.AddCommandButton("UPDATE", "Back", "command", "MyAlerts",false, "");
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");

            result = page.getXml();
        }

        return result;
    }


    /**
     * Reuses the edit form with every field blank, so prevFilterName is also sent as empty.
     */
    public String getCreateNewFilter()
    {
        return getEditFilter("", "", "", "", "");
    }

    /**
     * Form prefilled with a filter's fields; Save sends SaveFilter with the edited values under
     * FilterName, Severity, TownCounty, RoadName and JunctionName, and the hidden prevFilterName
     * keeps the name as it was before editing.
     */
    public String getEditFilter(String filterName, String severity, String townCounty,
                                 String roadName, String junctionName)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Edit Filter");
        page.SetUrl(servletURL);
        
        page.AddTextField("Filter Name", filterName, "25", "ANY", "FilterName");
        page.AddTextField("Severity", severity, "25", "ANY", "Severity");
        page.AddTextField("Town/County", townCounty, "45", "ANY", "TownCounty");
        page.AddTextField("Road Name", roadName, "25", "ANY", "RoadName");
        page.AddTextField("Junction Num", junctionName, "45", "ANY", "JunctionName");

        page.AddCommandButton("SELECT", "Save", "command", "SaveFilter", false, "");
        // This Back button is built with empty command and value, unlike the command-carrying
        // UPDATE buttons on other pages.
        page.AddCommandButton("BACK", "Back", "", "", false, "");
        page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");

        //add prevFilterName to request string
        page.AddHidden("", "prevFilterName", filterName);
        
        return page.getXml();
    }

    /**
     * Starts the two-step alert form with all eight values empty, so step two later shows "HH:MM"
     * placeholders and neither sound option selected.
     */
    public String getCreateNewAlert()
    {
        return getEditAlert1("", "", "", "", "", "", "", "");
    }

    /**
     * First step of alert editing: collects name, severity and location, and passes times and type
     * through unchanged as hidden fields so the second step can prefill them.
     */
    public String getEditAlert1(String alertName, String severity, String townCounty,
                               String roadName, String junctionName, String time1, String time2,
                               String alertType)
    {
        // Replaces the literal text "null" with an empty field. Every argument must be a non-null
        // String, because equals is called on it.
        if (alertName.equals("null"))
        {
            alertName = "";
        }

        if (severity.equals("null"))
        {
            severity = "";
        }

        if (townCounty.equals("null"))
        {
            townCounty = "";
        }

        if (roadName.equals("null"))
        {
            roadName = "";
        }

        if (junctionName.equals("null"))
        {
            junctionName = "";
        }


        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Edit Alert");
        page.SetUrl(servletURL);

        page.AddTextField("Alert Name", alertName, "25", "ANY", "AlertName");
        page.AddTextField("Severity", severity, "25", "ANY", "Severity");
        page.AddTextField("Town/County", townCounty, "45", "ANY", "TownCounty");
        page.AddTextField("Road Name", roadName, "25", "ANY", "RoadName");
        page.AddTextField("Junction Num", junctionName, "45", "ANY", "JunctionName");

        // Next sends SaveAlert1; the hidden prevAlertName holds the name after the "null" check,
        // so "null" is sent as empty.
        page.AddCommandButton("SELECT", "Next", "command", "SaveAlert1", false, "");
        page.AddCommandButton("BACK", "Back", "", "", false, "");
        page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");

        //add prevAlertName to request string
        page.AddHidden("", "prevAlertName", alertName);

        //pass the alert times and type through to the next page
        page.AddHidden("", "time1", time1);
        // time1, time2 and AlertType are not checked for "null" here; getEditAlert2 does that for
        // the times, and it handles alertType with its own null and value checks.
        page.AddHidden("", "time2", time2);
        page.AddHidden("", "AlertType", alertType);

        return page.getXml();
    }

    /**
     * Second step of alert editing: collects the time window and sound choice, and re-sends the
     * step-one fields and prevAlertName as hidden fields so Save submits the whole alert under
     * SaveAlert2.
     */
    public String getEditAlert2(String alertName, String severity, String townCounty,
                               String roadName, String junctionName, String time1, String time2,
                               String alertType, String prevAlertName)
    {
        if (alertName.equals("null"))
        {
            alertName = "";
        }

        if (severity.equals("null"))
        {
            severity = "";
        }

        if (townCounty.equals("null"))
        {
            townCounty = "";
        }

        if (roadName.equals("null"))
        {
            roadName = "";
        }

        if (junctionName.equals("null"))
        {
            junctionName = "";
        }

        if (time1.equals("null"))
        {
            time1 = "";
        }

        if (time2.equals("null"))
        {
            time2 = "";
        }
        

        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Edit Alert");
        page.SetUrl(servletURL);

        //add values for time1 and time2
        if (time1.equals(""))
        {
            time1 = "HH:MM";
        }

        if (time2.equals(""))
        {
            time2 = "HH:MM";
        }

        page.AddTextField("Between Time", time1, "5", "ANY", "time1");
        page.AddTextField("and", time2, "5", "ANY", "time2");
        
        page.CreateChoiceGroup();

        //no choice is selected by default
        boolean swSelected = false;
        boolean noSwSelected = false;

        // alertType may be null here; "0" preselects With Sound, "1" Without Sound, and any other
        // value leaves both unselected.
        if (alertType != null)
        {
            if (alertType.equals("0"))
                swSelected = true;
            else if (alertType.equals("1"))
                noSwSelected = true;
        }
        
        page.AddToChoiceGroup("With Sound", "AlertType", "0", imgPath+"sound.PNG", swSelected);
        page.AddToChoiceGroup("Without Sound", "AlertType", "1", imgPath+"nosound.PNG", noSwSelected);

        // The choice group must be opened by CreateChoiceGroup before the two AddToChoiceGroup
        // calls and closed here afterwards; both choices submit under the same name, AlertType.
        page.FinishAndAddChoiceGroup("EXCLUSIVE", "Alert Type");

        page.AddCommandButton("SELECT", "Save", "command", "SaveAlert2", false, "");
        page.AddCommandButton("UPDATE", "Back", "command", "Back", false, "");
        page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");

        //pass prevAlertName through
        page.AddHidden("", "prevAlertName", prevAlertName);

        //pass through sent parameters
        page.AddHidden("", "AlertName", alertName);
        page.AddHidden("", "Severity", severity);
        page.AddHidden("", "TownCounty", townCounty);
        page.AddHidden("", "RoadName", roadName);
        page.AddHidden("", "JunctionName", junctionName);

        return page.getXml();
    }

    /**
     * Shows errorText as a single row; commandButton is used as the command for both that row and
     * the Back button, so either one leads to the same screen.
     */
    public String getErrorAlert(String errorText, String commandButton)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
        page.SetTitle("An Error has Occurred.");
        page.SetUrl(servletURL);

        page.AddListItem(errorText, "command", commandButton, "");

        page.AddCommandButton("UPDATE", "Back", "command", commandButton, false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");
        return page.getXml();
    }


    /**
     * A confirmation alert showing one message; unlike the list and form pages, it sets no URL and
     * adds no PHONENUMBER hidden field.
     */
    public String getConfirmationAlert(String message)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_ALERT);
        page.IntialiseAlert("CONFIRMATION", "FOREVER");
        page.SetTitle("Traffic Info");
        page.AddStringItem("", message);

        return page.getXml();
    }

    /**
     * Settings form prefilled with the current refresh interval; the Backup and Restore fields
     * always start empty and are submitted with SaveSettings.
     */
    public String getSettings(String refreshInterval)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Settings");
        page.SetUrl(servletURL);

        page.AddTextField("Refresh Rate", refreshInterval, "30", "ANY", "RefreshInterval");
        page.AddTextField("Backup As", "", "30", "ANY", "Backup");
        page.AddTextField("Restore From", "", "30", "ANY", "Restore");

        page.AddCommandButton("SELECT", "Save", "command", "SaveSettings", false, "");
        page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");

        return page.getXml();
    }

    /**
     * Same 50-per-page logic as getViewTraffic, e.g. 75 results from start 0 give "Results (1-50
     * of 75)" and a More button. Rows send SearchTRAF plus the absolute index, the last page's
     * Back goes to SearchTraffic, and Main Menu appears on every page.
     */
    public String getSearchResults(ArrayList<TrafficItem> searchTrafficList, int start)
    {
        //display search results to user
        int end = 0;
        TrafficItem item = null;
        String result = null;

        if (searchTrafficList.size() < 1)
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
            page.SetTitle("Search Results");
            page.SetUrl(servletURL);

            page.AddListItem("There are no traffic incidents found", "command", "SearchTraffic", "");

            page.AddCommandButton("UPDATE", "Back", "command", "SearchTraffic",false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            result = page.getXml();
        }
        else
        {
            XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
             // set end correctly
             if (searchTrafficList.size() - start > 50)
             {
                 end = start + 50;
             }
             else
             {
                 end = searchTrafficList.size();
             }
                page.SetTitle("Results (" + (start+1) + "-" + end + " of " +
                                           searchTrafficList.size() + ")");
             page.SetUrl(servletURL);

            for (int x = start; x < end; x ++)
            {
                item = searchTrafficList.get(x);
                String severityImage = getSeverityImage(item.getSeverity());

                page.AddListItem(item.getSummary(), "command", "SearchTRAF"+x, severityImage);
            }

            if (end < searchTrafficList.size())
            {
                page.AddCommandButton("UPDATE", "Back", "command", "LessSearchResults", false, "");
                page.AddCommandButton("UPDATE", "More", "command", "MoreSearchResults", false, "");

            }
            else
            {
                page.AddCommandButton("UPDATE", "Back", "command", "SearchTraffic",false, "");
            }
            page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
            page.AddHidden("PHONENUMBER", "phonenumber", "");
            //add start parameter to request string
            page.AddHidden("", "Start", start + "");
            
            result = page.getXml();
        }

        return result;
    }

    /**
     * Read-only detail form for one item; getSeverity must be non-null, because toUpperCase is
     * called on it.
     */
    public String getViewTrafficItem(TrafficItem trafficItem)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
        page.SetTitle("Last Updated: " + trafficItem.getMsgGenTime());
        page.SetUrl(servletURL);

        page.AddStringItem("Severity:", trafficItem.getSeverity().toUpperCase());
        page.AddStringItem("Summary:", trafficItem.getSummary());
        page.AddStringItem("Start Time:", trafficItem.getStartTime());
        page.AddStringItem("Est End Time:", trafficItem.getEndTime());
        
        // Traffic type is shown only when present, while direction is always added even if it is
        // null.
        if (trafficItem.getTrafficType() != null)
        {
            page.AddStringItem("Traffic Type:", trafficItem.getTrafficType());
        }

        page.AddStringItem("Direction:", trafficItem.getDirection());
        // With a junction the road reads like "A1 (J3)"; without one only the road name is shown.
        if (trafficItem.getRoadJunction() != null)
        {
            page.AddStringItem("Road:", trafficItem.getRoadName() + " (" + trafficItem.getRoadJunction() + ")");
        }
        else
        {
            page.AddStringItem("Road:", trafficItem.getRoadName());
        }
        
        page.AddCommandButton("UPDATE", "Back", "command", "Back", false, "");
        page.AddCommandButton("UPDATE", "Main Menu", "command", "MainMenu", false, "");
        page.AddHidden("PHONENUMBER", "phonenumber", "");

        return page.getXml();
    }

    /**
     * Traffic alert with the item's summary; like the confirmation alert, it sets no URL and adds
     * no hidden fields.
     */
    public String getTrafficAlert(String severity, String summary)
    {
        XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_ALERT);
        // The severity picks the icon. It must match one of the names in getSeverityImage or
        // contain "cleared", otherwise unknown.PNG is shown.
        page.IntialiseAlert("INFO", "FOREVER", getSeverityImage(severity));
        page.SetTitle("Traffic Alert!");
        page.AddStringItem("", summary);

        return page.getXml();
    }

    /**
     * Maps a severity string to an icon path. The five named severities must match exactly,
     * including lower case, so "Slight" falls through to unknown.PNG. Any text containing
     * "cleared" in any case, e.g. "Road CLEARED", gives cleared.PNG. A null severity throws.
     */
    private String getSeverityImage(String severity)
    {
        //need to construct image name
        String result = null;
        String imgName= "";

        //get the image associated with the traf msg severity
        if (severity.equals("very slight"))
        {
            imgName += "veryslight.PNG";
        }
        else if (severity.equals("slight"))
        {
            imgName += "slight.PNG";
        }
        else if (severity.equals("medium"))
        {
            imgName += "medium.PNG";
        }
        else if (severity.equals("severe"))
        {
            imgName += "severe.PNG";
        }
        else if (severity.equals("very severe"))
        {
            imgName += "verysevere.PNG";
        }
        else if (severity.toUpperCase().contains("CLEARED"))
        {
            imgName += "cleared.PNG";
        }
        else
        {
            imgName += "unknown.PNG";
        }

        // The chosen file name is joined to imgPath with no separator, e.g. "img/" + "severe.PNG".
        result = imgPath + imgName;

        return result;
    }

    /**
     * Splash page with no title: two text lines and a logo image from imgPath, plus an OK button
     * that sends MainMenu and is built with true and "5", like the Refresh button in the empty
     * traffic view.
     */
    public String getSplash()
    {
         XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
         
         page.SetUrl(servletURL);

         page.AddStringItem("Version 1.2.1", "Provides UK");
         page.AddStringItem("", "Traffic Info");
         page.AddImageItem("", imgPath+"traff_logo.PNG" , false, "", "");

         page.AddCommandButton("UPDATE", "OK", "command", "MainMenu",true, "5");
         page.AddHidden("PHONENUMBER", "phonenumber", "");

         return page.getXml();
    }
}
