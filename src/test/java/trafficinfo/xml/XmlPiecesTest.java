/*
 * Checks parts of the page builders without a running service: the alert icon picked from a
 * severity word, the counts an IPP form writes into its header, and reading text out of tags.
 */
package trafficinfo.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlPiecesTest
{
	@Test
	public void trafficAlertPicksItsIconBySeverity()
	{
		XMLPages pages = new XMLPages(XMLPages.OPTIPOINT_COLOURIMAGES);
		pages.setServletURL("http://phones.test:1");
		pages.setImagesPath("http://phones.test:1/");
		assertTrue(pages.getTrafficAlert("very severe", "M1 closed").contains(">http://phones.test:1/verysevere.PNG<"));
		assertTrue(pages.getTrafficAlert("[CLEARED] slight", "M1 clear").contains("/cleared.PNG"));
		// A cleared prefix takes the cleared icon whatever severity follows, and an unknown word
		// gets the unknown icon.
		assertTrue(pages.getTrafficAlert("rtm31_9", "M1 odd").contains("/unknown.PNG"));
	}

	@Test
	public void formCountsItsItemsCommandsAndHiddenFields()
	{
		XmlGenerator page = new XmlGenerator(XmlGenerator.IPP_FORM);
		page.SetTitle("Form");
		page.AddTextField("Name", "", "25", "ANY", "Name");
		page.AddStringItem("Note", "text");
		page.AddCommandButton("SELECT", "Save", "command", "Save", false, "");
		page.AddHidden("PHONENUMBER", "phonenumber", "");
		String xml = page.getXml();
		// ItemCount is 2, for the text field and the string item. The command and the hidden field
		// are counted apart and written after the form closes.
		assertTrue(xml.contains("<IppScreen ID=\"1\" CommandCount=\"1\" HiddenCount=\"1\"><IppForm ItemCount=\"2\"><Title>Form</Title>"));
		assertTrue(xml.endsWith("</IppForm><IppCommand Type=\"SELECT\" Priority=\"0\" Key=\"command\" Value=\"Save\"><Label>Save</Label></IppCommand>"
				+ "<IppHidden Type=\"PHONENUMBER\" Key=\"phonenumber\" ><Value></Value></IppHidden></IppScreen></IppDisplay>"));
	}

	@Test
	public void tagTextIsEscapedAndAMissingTagGivesNull()
	{
		// Encoded spaces are decoded and the ampersand escaped. A start of 4 skips the first T
		// tag, so the second one's text is returned.
		assertEquals("M6 &amp; M5", XmlGenerator.getTagText("<Name>M6%20&%20M5</Name>", "Name"));
		assertEquals("b", XmlGenerator.getTagText("<T>a</T><T>b</T>", "T", 4));
		assertNull(XmlGenerator.getTagText("<Name>open", "Name"));
		assertNull(XmlGenerator.getTagText("<Other>x</Other>", "Name"));
	}
}
