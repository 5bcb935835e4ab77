package trafficinfo.mytrafficinfo;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handles printing of program log
 *
 */
public class ProgramLog 
{
	/**
	 * Whether or not to print in debug mode
	 */
	private boolean debug = false;

	/**
	 * File path of log file
	 */
	private String logPath = null;

	/**
	 * Constructor
	 * @param debug debug state
	 * @param logPath File path for log file
	 */
	public ProgramLog(boolean debug, String logPath)
	{
		this.debug = debug;
		this.logPath = logPath;
	}

	/**
	 * Constructor - Allows settings of path and whether prior log should be deleted upon construction of object
	 * @param debug
	 * @param logPath
	 * @param keepFile
	 */
	public ProgramLog(boolean debug, String logPath, boolean keepFile) 
	{
		// When keepFile is false, an existing log is deleted, so this log starts empty.
		this.debug = debug;
		this.logPath = logPath;

		File file = new File(this.logPath);
		
		if(!keepFile)
			file.delete();
	}


	/**
	 * Prints message to debugging console and Log.
	 * @param message
	 */
	public void println(String message)
	{
		Calendar calendar = new GregorianCalendar();
		// Files ending in .xml get the bare message, so they hold content only. All other files
		// get a "[time] > " prefix.
		if(this.logPath.endsWith(".xml")==false)
		{
			message = "[" + calendar.getTime() + "] > " + message;
		}
		if(this.debug)
		{
			System.out.println(message);
		}
		Log(message);
	}

	/**
	 * Writes message to file defined by logPath.
	 * @param line - line of text to print
	 */
	private void Log(String line)
	{

		PrintWriter output = null;
		FileWriter fileOutput = null;

		try
		{
			File file = new File(this.logPath);

			// Does nothing if the file already exists.
			file.createNewFile();

			// The file is opened in append mode on every call, which keeps earlier lines. The
			// writer is closed again before returning.
			fileOutput = new FileWriter(file.getAbsolutePath(), true);
			output = new PrintWriter(fileOutput,true);

			output.println(line);
			output.flush();
			output.close();

			fileOutput = null;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
