/*
 * Starts the service in demo mode on the shipped program files, then checks three things: every
 * message of the shipped feed is loaded, registration returns the splash screen, and the registry
 * keys are written.
 */
package trafficinfo.mytrafficinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import trafficinfo.regaccess.RegAccess;

public class StartTest
{
	@Test
	public void demoStartAnswersRegistrationAndLoadsTheShippedFeed() throws Exception
	{
		ServiceRunner service = new ServiceRunner("start", true, null, null);
		String shipped = Files.readString(Path.of("program/bin\\feed.xml"));
		// Splitting yields one piece more than there are closing tags, so three messages give four
		// pieces and three expected items.
		int messages = shipped.split("</road_traffic_message>").length - 1;
		ServiceRunner.waitFor(() -> service.items() == messages);

		String splash = service.register("7001");
		assertTrue(splash.contains("<Label>Version 1.2.1</Label>"));
		assertTrue(splash.contains("http://127.0.0.1:" + service.port + "/traff_logo.PNG"));
		assertEquals(service.folder.getPath() + "/", RegAccess.readKey("path", service.info));
		assertEquals("Fatal Error: Cannot Start Program. No Config File.", RegAccess.readKey("missing", service.info));
	}
}
