/*
 * Builds the XML description of one display screen from fragments that callers add, then joins
 * them in getXml. The constructor fixes the screen kind, which picks the closing tag here and the
 * opening tag in getXml. Each add method writes to one of three buffers: xmlBegin sits just inside
 * the type's opening tag, xmlBody holds the items, and xmlEnd sits after the type's closing tag
 * but inside IppScreen. Counters kept by the add methods become Count attributes, so getXml must
 * come after every addition. Static helpers swap special characters for entities and spaces for
 * "%20".
 */
package trafficinfo.xml;

public class XmlGenerator
{
    /**
     * Screen-kind codes for the constructor; codes 2 to 4 share the closing tag "</IppList>" and
     * differ only in the Type that getXml writes.
     */
    public static final int IPP_FORM = 1;
    public static final int IPP_LIST_IMPLICIT = 2;
    public static final int IPP_LIST_EXCLUSIVE = 3;
    public static final int IPP_LIST_MULTIPLE = 4;
    public static final int IPP_TEXTBOX = 5;
    public static final int IPP_ALERT = 6;

    private int ScreenType = 0;

    private final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

    private final String xmlHeader2 = "<IppDisplay InitialScreen=\"1\">";

    /**
     * Set only by the constructor's switch, from the screen kind, and appended by getXml right
     * after xmlBody.
     */
    private String xmlFooter = null;

    private final String xmlFooter2 = "</IppScreen>";

    private final String xmlFooter3 = "</IppDisplay>";


    /**
     * Raised by each form item method and by FinishAndAddChoiceGroup, but getXml writes it (as
     * ItemCount) only for IPP_FORM screens.
     */
    private int formItemCount = 0;

    /**
     * This and screenCommandCount become the HiddenCount and CommandCount attributes of IppScreen
     * in getXml.
     */
    private int screenHiddenCount = 0;

    private int screenCommandCount = 0;

    /**
     * Numbers list options from 1 and ends up as the list's Count, so the last ID always equals
     * Count.
     */
    private int listItemCount = 0;

    /**
     * Numbers the options of the choice group being built, separately from listItemCount, and
     * becomes that group's Count.
     */
    private int choiceGroup = 0;


    /**
     * Since each buffer has a fixed place in getXml's output, calls that write to different
     * buffers may come in any order; only the order within one buffer matters.
     */
    private StringBuffer xmlBegin = null;

    private StringBuffer xmlBody = null;

    private StringBuffer xmlEnd = null;

    /**
     * Null whenever no choice group is open; AddToChoiceGroup does nothing while it is null.
     */
    private StringBuffer xmlChoiceGroup = null;


    public XmlGenerator( int screenType )
    {
        xmlBegin = new StringBuffer();
        xmlBody = new StringBuffer();
        xmlEnd = new StringBuffer();
        this.ScreenType = screenType;

        switch( ScreenType )
        {
            case IPP_FORM:
                xmlFooter = "</IppForm>";
                break;

            case IPP_LIST_IMPLICIT:
            case IPP_LIST_EXCLUSIVE:
            case IPP_LIST_MULTIPLE:
                xmlFooter = "</IppList>";
                break;

            case IPP_TEXTBOX:
                xmlFooter = "</IppTextBox>";
                break;

            case IPP_ALERT:
                xmlFooter = "</IppAlert>";
                break;
        }
    }


    public void AddListItem( String text, String key, String value, String image )
    {
        AddListItem( text, key, value, image, false );
    }


    public void AddListItem( String text, String key, String value, String image, boolean selected )
    {
        // Raised before the tag is built, so the first option gets ID="1" and the third ID="3".
        listItemCount++;

        String selectedText;
        if ( selected )
            selectedText = "TRUE";
        else
            selectedText = "FALSE";

        xmlBody.append( "<Option ID=\"" + String.valueOf( listItemCount ) + "\" Selected=\"" + selectedText + "\" Key=\"" + key + "\" Value=\"" + value + "\" >" );
        xmlBody.append( "<OptionText>" + text + "</OptionText>" );
        xmlBody.append( "<Image>" + image + "</Image>" );

        xmlBody.append( "</Option>" );
    }


    public void AddStringItem( String label, String text )
    {
        formItemCount++;

        xmlBody.append( "<IppStringItem>" );
        xmlBody.append( "<Label>" + label + "</Label>" );
        xmlBody.append( "<Text>" + text + "</Text>" );
        xmlBody.append( "</IppStringItem>" );
    }


    public void AddImageItem( String label, String image, boolean cached, String cache, String layout )
    {
        formItemCount++;

        xmlBody.append( "<IppImageItem Layout=\"" + "" + layout + "\">" );

        xmlBody.append( "<Label>" + label + "</Label>" );

        if ( !cached )
            xmlBody.append( "<Image>" + image + "</Image>" );
        else
            xmlBody.append( "<Image Cache=\"" + cache + "\">" + image + "</Image>" );

        // Every image item gets the same fixed alternative text.
        xmlBody.append( "<AltText>" + "NO IMAGE" + "</AltText>" );

        xmlBody.append( "</IppImageItem>" );
    }


    public void AddImageButton( String label, String image, boolean cached, String cache, String layout, String key, String value )
    {
        formItemCount++;

        // An image button is written into the form body and counted as a form item, unlike the
        // commands in AddCommandButton.
        xmlBody.append( "<IppButton Type=\"IMAGE\" Layout=\"" + layout + "\" Key=\"" + key + "\" Value=\"" + value + "\">" );

        xmlBody.append( "<Label>" + label + "</Label>" );

        if ( !cached )
            xmlBody.append( "<Image>" + image + "</Image>" );
        else
            xmlBody.append( "<Image Cache=\"" + cache + "\">" + image + "</Image>" );

        xmlBody.append( "</IppButton>" );
    }


    public void AddTextField( String label, String text, String maxSize, String constraint, String key )
    {
        formItemCount++;

        // Default is always "TEXT"; only size, constraint and key vary.
        xmlBody.append( "<IppTextField MaxSize=\"" + maxSize + "\" Constraint=\"" + constraint + "\" Default=\"TEXT\" Key=\"" + key + "\">" );

        xmlBody.append( "<Label>" + label + "</Label>" );

        xmlBody.append( "<Text>" + text + "</Text>" );

        xmlBody.append( "</IppTextField>" );
    }


    public void AddSpacer( String newLine, String width, String height )
    {
        formItemCount++;
        xmlBody.append( "<IppSpacer NewLine=\"" + newLine + "\" Width=\"" + width + "\" Height=\"" + height + "\" />" );
    }


    public void AddAction( String type, String number )
    {
        // Actions go after the type's closing tag and are not counted in any attribute.
        xmlEnd.append( "<IppAction Type=\"" + type + "\"><Number>" + number + "</Number></IppAction>" );
    }


    public void AddCommandButton( String type, String label, String key, String value, boolean auto, String autoValue )
    {
        // Each command raises CommandCount, whether or not it is automatic.
        screenCommandCount++;

        // The auto form only adds the Auto attribute first; all other attributes are the same.
        if ( !auto )
            xmlEnd.append( "<IppCommand Type=\"" + type + "\" Priority=\"0\" Key=\"" + key + "\" Value=\"" + value + "\">" );
        else
            xmlEnd.append( "<IppCommand Auto=\"" + autoValue + "\" Type=\"" + type + "\" Priority=\"0\" Key=\"" + key + "\" Value=\"" + value + "\">" );

        xmlEnd.append( "<Label>" + label + "</Label>" );
        xmlEnd.append( "</IppCommand>" );
    }


    public void AddTicker( String text )
    {
        // Tickers go into xmlEnd without touching any counter.
        xmlEnd.append( "<IppTicker>" );
        xmlEnd.append( "<Text>" + text + "</Text>" );
        xmlEnd.append( "</IppTicker>" );
    }


    public void AddHidden( String type, String key, String value )
    {
        // Each hidden field raises HiddenCount in the IppScreen tag.
        screenHiddenCount++;

        xmlEnd.append( "<IppHidden Type=\"" + type + "\" Key=\"" + key + "\" >" );
        xmlEnd.append( "<Value>" + value + "</Value>" );
        xmlEnd.append( "</IppHidden>" );
    }


    public void InitialiseTextBox( String maxSize, String constraint, String defaultText, String text, String key )
    {
        // Inserted at position 0 so the IppTextBox opening tag comes before anything already in
        // xmlBegin, such as a title set earlier; its closing tag is the footer chosen for
        // IPP_TEXTBOX.
        xmlBegin.insert( 0, "<IppTextBox MaxSize=\"" + maxSize + "\" Constraint=\"" + constraint + "\" Uneditable=\"NO\" Default=\"" + defaultText + "\" Key=\"" + key + "\">" );
        xmlBegin.append( "<Text>" + text + "</Text>" );
    }


    public void IntialiseAlert( String type, String delay )
    {
        // Unlike InitialiseTextBox this appends, so a title set before this call ends up ahead of
        // the IppAlert tag.
        xmlBegin.append( "<IppAlert Type=\"" + type + "\" Delay=\"" + delay + "\" >" );
    }


    public void IntialiseAlert( String type, String delay, String image )
    {
        xmlBegin.append( "<IppAlert Type=\"" + type + "\" Delay=\"" + delay + "\" >" );
        // The image argument fills both the Cache attribute and the element text, and the alert
        // text is always "Alert!".
        xmlBegin.append( "<Image Cache=\"" + image + "\" >" + image + "</Image>" );
        xmlBegin.append( "<Text>" + "Alert!" + "</Text>" );
    }


    public void SetTitle( String title )
    {
        // Appended to xmlBegin, so the title lands just after the type's opening tag in getXml's
        // output.
        xmlBegin.append( "<Title>" + title + "</Title>" );
    }


    public void SetUrl( String url )
    {
        xmlBegin.append( "<Url>" + url + "</Url>" );
    }


    public void CreateChoiceGroup( )
    {
        // Throws away any group not yet finished and restarts option numbering at 1.
        xmlChoiceGroup = new StringBuffer( );
        choiceGroup = 0;
    }


    public void AddToChoiceGroup( String text, String key, String value, String image )
    {
        if ( xmlChoiceGroup != null )
        {
            // Counting first gives IDs 1, 2, 3 within each group, matching the Count that
            // FinishAndAddChoiceGroup writes.
            choiceGroup++;

            xmlChoiceGroup.append( "<Option ID=\"" + String.valueOf( choiceGroup ) + "\" Selected=\"FALSE\" Key=\"" + key + "\" Value=\"" + value + "\">" );
            xmlChoiceGroup.append( "<OptionText>" + text + "</OptionText>" );
            xmlChoiceGroup.append( "<Image>" + image + "</Image>" );
            xmlChoiceGroup.append( "</Option>" );
        }
    }


    public void AddToChoiceGroup( String text, String key, String value, String image, boolean selected )
    {
        if ( xmlChoiceGroup != null )
        {
            String selectedText;
            if ( selected )
                selectedText = "TRUE";
            else
                selectedText = "FALSE";

            choiceGroup++;

            xmlChoiceGroup.append( "<Option ID=\"" + String.valueOf( choiceGroup ) + "\" Selected=\"" + selectedText + "\" Key=\"" + key + "\" Value=\"" + value + "\">" );
            xmlChoiceGroup.append( "<OptionText>" + text + "</OptionText>" );
            xmlChoiceGroup.append( "<Image>" + image + "</Image>" );
            xmlChoiceGroup.append( "</Option>" );
        }
    }


    public void FinishAndAddChoiceGroup( String type, String label )
    {
        // Needs CreateChoiceGroup first: with xmlChoiceGroup null, the toString call below throws
        // a NullPointerException.
        formItemCount++;

        xmlBody.append( "<IppChoiceGroup Numbered=\"NO\" Type=\"" + type + "\" Count=\"" + String.valueOf( choiceGroup ) + "\">" );
        xmlBody.append( "<Label>" + label + "</Label>" );
        xmlBody.append( xmlChoiceGroup.toString( ) );
        xmlBody.append( "</IppChoiceGroup>" );

        // Closing the group means later AddToChoiceGroup calls are ignored until CreateChoiceGroup
        // opens a new one.
        xmlChoiceGroup = null;
        choiceGroup = 0;
    }


    public String getXml( )
    {
        StringBuffer output = new StringBuffer();

        output.append(xmlHeader);
        output.append(xmlHeader2);

        // The counters are read here, so items added after this call are missing from these
        // attributes; the screen ID is always "1", as InitialScreen in xmlHeader2 expects.
        output.append( "<IppScreen ID=\"" + "1" + "\" CommandCount=\"" + String.valueOf( this.screenCommandCount ) + "\" HiddenCount=\"" + String.valueOf( screenHiddenCount ) + "\">" );

        // Text box and alert screens get no opening tag here; theirs comes from xmlBegin through
        // InitialiseTextBox or IntialiseAlert.
        switch( ScreenType )
        {
            case IPP_FORM:
                output.append( "<IppForm ItemCount=\"" + String.valueOf( formItemCount ) + "\">" );
                break;

            case IPP_LIST_IMPLICIT:
                output.append( "<IppList Numbered=\"NO\" Type=\"IMPLICIT\" Count=\"" + String.valueOf( listItemCount ) + "\" >" );
                break;

            case IPP_LIST_EXCLUSIVE:
                output.append( "<IppList Numbered=\"NO\" Type=\"EXCLUSIVE\" Count=\"" + String.valueOf( listItemCount ) + "\">" );
                break;

            case IPP_LIST_MULTIPLE:
                output.append( "<IppList Numbered=\"NO\" Type=\"MULTIPLE\" Count=\"" + String.valueOf( listItemCount ) + "\">" );
                break;

            default:
                break;
        }

        // For a form with one string item and one command the result runs: IppScreen
        // CommandCount="1", IppForm ItemCount="1", the IppStringItem, "</IppForm>", the
        // IppCommand, then "</IppScreen></IppDisplay>".
        output.append( xmlBegin.toString() );

        output.append( xmlBody.toString() );

        output.append( xmlFooter );

        output.append(xmlEnd.toString());

        output.append(  xmlFooter2 );
        output.append(  xmlFooter3 );

        return output.toString( );
    }


    public static String getTagText( String xml, String tag )
    {
        // Searches from the start of the string, so the first matching tag wins.
        return getTagText( xml, tag, 0 );
    }


    // Returns the escaped text between <tag> and </tag>, with %20 turned back into spaces
    public static String getTagText( String xml, String tag, int start )
    {
        // Matches only the bare "<tag>" form; an opening tag carrying attributes is not found.
        int i = xml.indexOf( "<" + tag + ">", start );

        if ( i >= 0 )
        {
            i += ( "<" + tag + ">" ).length( );
            int j = xml.indexOf( "</" + tag + ">", i );
            // After the skip, i is at least the tag length, so any found closing tag gives j > 0;
            // "<a>b%20c</a>" with tag "a" yields "b c".
            if ( j > 0 )
                return replace( replace( replace( replace( replace( replace( xml.substring( i, j ), "&", "&amp;" ), "<", "&lt;" ), ">", "&gt;" ), "\"", "&quot;" ), "'", "&apos;" ), "%20", " " );
            else
                return null;// No data found
        }
        else
            return null;// No data found
    }


    public static String replaceAll( String text )
    {
        // "&" has to be replaced first. If it came later, the "&" inside an already written "&lt;"
        // would turn into "&amp;lt;".
        return replace( replace( replace( replace( replace( text, "&", "&amp;" ), "<", "&lt;" ), ">", "&gt;" ), "\"", "&quot;" ), "'", "&apos;" );
    }


    /**
     * Inverse of insertSpace: "a b" becomes "a%20b", and insertSpace turns it back into "a b".
     */
    public static String replaceSpace( String text )
    {
        return replace( text, " ", "%20" );
    }


    public static String insertSpace( String text )
    {
        return replace( text, "%20", " " );
    }


    /**
     * Scans left to right and resumes after each match, so inserted text is never scanned again:
     * replace("a&b", "&", "&amp;") gives "a&amp;b" in one pass. The pattern must not be empty,
     * since indexOf("", s) returns s every time and the loop would never end.
     */
    private static String replace( String str, String pattern, String replace )
    {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        while( ( e = str.indexOf( pattern, s ) ) >= 0 )
        { 
            result.append( str.substring( s, e ) );
            result.append( replace );
            s = e+pattern.length();
        }

        // Copies the rest after the last match; with no match at all the whole string is copied
        // unchanged.
        result.append( str.substring( s ) );

        return result.toString( );
    }

}
