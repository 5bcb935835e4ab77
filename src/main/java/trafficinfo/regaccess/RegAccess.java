/*
 * Reads and writes string settings in the system preferences node for the owner class's package.
 * readKey returns a fixed error message when the key is absent.
 */
package trafficinfo.regaccess;

import java.util.prefs.Preferences;

public class RegAccess {

	
	public RegAccess(){
		

	}
	
	public static void writeKey(String key, String value, Object owner){
		 Preferences prefs = Preferences.systemNodeForPackage(owner.getClass());
		 prefs.put(key, value);
	}
	
	public static String readKey(String key, Object owner){
		 Preferences prefs = Preferences.systemNodeForPackage(owner.getClass());
		 return prefs.get(key,"Fatal Error: Cannot Start Program. No Config File.");
	}

}
