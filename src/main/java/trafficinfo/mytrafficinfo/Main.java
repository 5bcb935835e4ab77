package trafficinfo.mytrafficinfo;

/**
 * Main Class, Launches TrafficInfo which controls the logic
 *
 */

public class Main 
{
	/**
	 * main method
	 * @param args
	 */
	public static void main(String[] args) 
	{
		boolean debugState = false;
		boolean demoState = false;
		
		// Only the first argument is checked, so -debug and -demo cannot both be set. Any further
		// arguments are ignored.
		if((args.length > 0) && (args[0].equals("-debug")))
		{
			debugState = true;
		}
		else if((args.length>0) && (args[0].equals("-demo")))
		{
			demoState = true;
		}

		new TrafficInfo(debugState,demoState).start();
	}

}
