/*
 * Starts the service and runs its request loop. It builds the config, log, traffic item store and
 * user table, binds the web server and starts the traffic feed thread. It then accepts requests
 * one at a time, forever. A request naming an image is answered directly from the image folder.
 * Every other request is bound to a User and handed to a new RequestProcessor thread. The user
 * table is keyed by phone number and is used only inside start(); the config, log and store reach
 * other objects through the getters.
 */
package trafficinfo.mytrafficinfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

import trafficinfo.dataobjects.TrafficItemStore;
import trafficinfo.myuser.User;
import trafficinfo.webserver.HttpRequest;
import trafficinfo.webserver.RequestProcessor;
import trafficinfo.webserver.WebServer;

public class TrafficInfo {
	private Config settings = null;
	private ProgramLog Log = null;
	private TrafficFeed feed = null;
	private TrafficItemStore itemStore = null;
	private Hashtable<String,User> users = null;
	boolean debug = false;
	boolean demo = false;
	
	public static final String VERSION = "1.2.1";
	
	public TrafficInfo(boolean debug, boolean demo){
		this.debug = debug;
		this.demo = demo;
	}
	
	public void start(){
		System.out.println("########################################################################");
		System.out.println("####                  Welcome to Traffic Info v"+VERSION+"       ####");
		System.out.println("########################################################################");
		if (debug)
			System.out.println("Running in debug mode.");
		else
			System.out.println("Running");
		// The config must exist before the log, because the log takes its file path from it.
		settings = new Config();
		settings.setDemo(demo);
		Log = new ProgramLog(debug,settings.getLogFilePath());
		itemStore = new TrafficItemStore(this);
		users = new Hashtable<String,User>();
		Log.println("#############################################################################");
		Log.println("Program Started.");
		WebServer server = new WebServer(settings.getListenPort());
		// If binding fails, init is false. The feed still starts and the start line is still
		// logged, but the loop is skipped and start() returns.
		boolean init = server.Initialise();
		Log.println("Server Started on port: "+settings.getListenPort());
		feed = new TrafficFeed(this);
		feed.start();
		Log.println("Started TrafficFeed.");
		if(init) {
			while (true){
				try {
					HttpRequest request = server.getRequest();
					String image = request.getParameter("Image");
					if (image != null && !(image.length() == 0)){
						// The image name is appended to the folder path as it stands, e.g. folder
						// images/ and MAP.PNG give images/MAP.PNG.
						String fileName = settings.getImageFolderPath() + image;
						try {
							// A file outside the image folder gets no reply: the socket is just
							// closed.
							if (isInImageFolder(settings.getImageFolderPath(), fileName))
								request.respond(readImageFile(fileName));
							else
								request.response.close();
						} catch (Exception e){
							e.printStackTrace();
						}
						
					} else {
						String ip = request.getParameter("ipaddress");
						String phone = request.getParameter("phonenumber");
						User user = null;
						// A request carrying both ipaddress and phonenumber registers that phone.
						// Any earlier User for it has its updater stopped and is replaced.
						if (ip != null && phone != null){
							if (users.containsKey(phone)){
								User u = users.get(phone);
								u.stopUpdater();
								users.remove(phone);
							}
							user = new User(this,phone,ip);
							users.put(phone,user);
						} else {
							// The phone number is whatever follows the command prefix, e.g.
							// GetAlert*123 skips 9 characters and gives 123. The three prefixes
							// differ near their start, so at most one of them applies.
							if (request.getParameter("command") != null && request.getParameter("command").startsWith("GETPUSH*")) {
								phone = request.getParameter("command").substring(8);
							}
							if (request.getParameter("command") != null && request.getParameter("command").startsWith("ViewTraffic*")) {
								phone = request.getParameter("command").substring(12);
							}
							if (request.getParameter("command") != null && request.getParameter("command").startsWith("GetAlert*")) {
								phone = request.getParameter("command").substring(9);
							}
							// A request with no phone gets a User of its own, which answers the error screen.
							if (phone != null && users.containsKey(phone)){
								user = users.get(phone);
							} else {
								user = new User (this,phone,ip);
							}
						}
						// Each answer is built and sent on its own thread, so the accept loop does
						// not wait for it.
						RequestProcessor processor = new RequestProcessor(request,user);
						processor.start();
					}
				} catch(Exception e) {
					// An exception while handling one request is printed, and the loop carries on
					// with the next request.
					System.out.println("Error: "+e.toString());
				}
			}
		}
	}
	
	public Config getConfig(){
		return settings; 
	}
	
	public ProgramLog getLog(){
		return Log;
	}
	
	public TrafficItemStore getTrafficItemStore(){
		return itemStore;
	}
	
	/**
	 * Checks that fileName, once made canonical with links and '..' resolved, lies under the base
	 * directory. A folder ending in a separator is itself the base; otherwise its parent is. So
	 * folder /data/img with image a.PNG gives /data/imga.PNG, which is checked against /data/.
	 */
	private static boolean isInImageFolder(String folder, String fileName) throws IOException {
		if (folder == null)
			folder = "";
		File base;
		if (folder.length() == 0)
			base = new File(".");
		else if (folder.endsWith("/") || folder.endsWith(File.separator))
			base = new File(folder);
		else
			base = new File(folder).getAbsoluteFile().getParentFile();
		if (base == null)
			return false;
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a base of /data/img from also admitting /data/img2/.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(basePath);
	}
	
	/**
	 * Reads the whole file into an array sized from the file length. On any error it prints the
	 * trace and returns what it has, which is null if the array was never made.
	 */
	private static byte[] readImageFile(String filename)
	{
	  File aFile = null;
	  byte[] bytes = null;
	  BufferedInputStream in = null;
	  try
	  {
	    aFile = new File(filename);

	    	in = new BufferedInputStream(new FileInputStream(aFile));
		
	    bytes = new byte[(int)aFile.length()];
	    in.read(bytes);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if(in != null)
        {
          in.close();
          in = null;
        }
      }
      catch(IOException e2)
      {
        System.out.println("IppGenericServlet.outputXMLFile:caught exception:2");
        e2.printStackTrace();
      }
    }
	return bytes;
  } 
}
