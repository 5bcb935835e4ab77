package trafficinfo.mytrafficinfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

import trafficinfo.regaccess.RegAccess;

/**
 * Handles the configuration of the program
 *
 */
public class Config 
{

	/**
	 *  port the service listens on for XML requests / commands from the client
	 */
	private int listenPort = 8085;

	/**
	 * URL of traffic feed
	 */
	private String feedSource = null;

	/**
	 * time between refreshing feed - in milliseconds 
	 */
	private int refreshInterval = 120000;

	/**
	 * Whether or not to use a proxy
	 */
	private boolean useProxy = false;

	/**
	 * proxy address 
	 */
	private String proxyAddress = null;

	/**
	 * proxy port
	 */
	private String proxyPortNum = null;

	/**
	 * Folder path for the programs files and folders
	 */
	private String programFolderPath = null;

	/**
	 * Folder path for the program images
	 */
	private String ImagesFolderPath = null;

	/**
	 * instance variable to hold path to the user settings folder
	 */
	private String UserSettingsFolderPath = null;

	/**
	 * instance variable to hold path to the backup folder
	 */
	private String BackupFolderPath = null;

	/**
	 * Path of log file
	 */
	private String logFilePath = null;

	private boolean debug = false;

	private boolean demo = false;

	/**
	 * Constructor - Loads values from config.cfg
	 */
	public Config()
	{
		// Every other path is built by appending backslash-separated names to this one, so the
		// registry value must end with a separator.
		programFolderPath = RegAccess.readKey("path", this); // read program folder path from registry

		loadConfigFile(programFolderPath + "bin\\config.cfg");
	}
	
	/**
	 * Set the demo mode that the service is currently running in
	 * @param demo
	 */
	public void setDemo(boolean demo) 
	{
		this.demo = demo;
	}
	
	/**
	 * Gets the demo mode that has been passed to the service when it was started
	 * @return
	 */
	public boolean getDemo()
	{
		return this.demo;
	}

	/**
	 * Loads config from specified config file
	 * @param filePath - path to the config file
	 */
	private void loadConfigFile(String filePath)
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath)))
		{
			StringTokenizer tok;

			String currentLine = null;

			// Lines are read by position, not by key: port, feed URL, refresh interval, use proxy,
			// and then proxy address and port only when use proxy is true. In each key=value pair
			// the key is skipped unread.
			currentLine = reader.readLine();
			tok = new StringTokenizer(currentLine, "=");
			tok.nextToken();			
			listenPort = Integer.parseInt(tok.nextToken());

			currentLine = reader.readLine();
			tok = new StringTokenizer(currentLine, "=");
			tok.nextToken();			
			feedSource = tok.nextToken();

			currentLine = reader.readLine();
			tok = new StringTokenizer(currentLine, "=");
			tok.nextToken();			
			// The value is in milliseconds, so 120000 means two minutes between refreshes.
			refreshInterval = Integer.parseInt(tok.nextToken());

			currentLine = reader.readLine();
			tok = new StringTokenizer(currentLine, "=");
			tok.nextToken();
			// An empty value after "=" leaves useProxy at false, so the proxy lines are not read.
			if(tok.hasMoreElements())
			{
				useProxy = Boolean.parseBoolean(tok.nextToken());
			}

			if(useProxy)
			{
				currentLine = reader.readLine();
				tok = new StringTokenizer(currentLine, "=");
				tok.nextToken();
				proxyAddress = tok.nextToken();

				currentLine = reader.readLine();
				tok = new StringTokenizer(currentLine, "=");
				tok.nextToken();
				// The port is kept as text because it is passed on unchanged as a system property.
				proxyPortNum = tok.nextToken();
			}

			// These paths are set only after every earlier line parses. Any exception leaves them
			// null, and fields not yet read keep their defaults (port 8085, interval 120000).
			ImagesFolderPath = programFolderPath + "Images\\";
			UserSettingsFolderPath = programFolderPath + "UserSettings\\";
			BackupFolderPath = programFolderPath + "Backup\\";
			logFilePath = programFolderPath + "bin\\log.txt";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Accessor method for feed source
	 * @return feed source URL
	 */
	public String getFeedSource()
	{
		return feedSource;
	}

	/**
	 * Accessor method for refresh interval
	 * @return time between feed refresh (ms)
	 */
	public int getRefreshInterval()
	{
		return refreshInterval;
	}

	/**
	 * Accessor method for using proxy
	 * @return whether or not to use proxy
	 */
	public boolean getUseProxy()
	{
		return useProxy;
	}

	/**
	 * Accessor method for proxyAddress
	 * @return proxyAddress
	 */
	public String getProxyAddress()
	{
		return proxyAddress;
	}

	/**
	 * Accessor method for proxyPortNum
	 * @return proxyPortNum
	 */
	public String getProxyPortNum()
	{
		return proxyPortNum;
	}

	/**
	 * Accessor method for the program folder path
	 * @return
	 */
	public String getProgramFolderPath()
	{
		return programFolderPath;
	}

	/**
	 * Accessor method for the program images folder path
	 * @return
	 */
	public String getImageFolderPath()
	{
		return ImagesFolderPath;
	}

	/**
	 * getter method that return the value of instance variable UserSettingsFolderPath
	 * @return UserSettingsFolderPath
	 */
	public String getUserSettingsFolderPath()
	{
		return UserSettingsFolderPath;
	}

	/**
	 * getter method that return the value of instance variable BackupFolderPath
	 * @return BackupFolderPath
	 */
	public String getBackupFolderPath()
	{
		return BackupFolderPath;
	}

	/**
	 * Accessor method for the log file path
	 * @return log file path
	 */
	public String getLogFilePath()
	{
		return logFilePath;
	}

	public boolean isDebug()
	{
		return this.debug;
	}

	public int getListenPort() 
	{
		return this.listenPort;
	}
}
