package pritavo.http;

/**
 * Integer signal codes passed to SMFConnection.signal; codes not listed here are ignored.
 */
public class SMFSignal 
{
	private SMFSignal() {}
	
	/**
	 * Reset the connection and reload the configuration. 
	 */
	public static final int RELOAD_CONFIG = 0;
	
	/**
	 * Run the backup procedure now.
	 */
	public static final int RUN_FORCED_BACKUP = 1;
	
	/**
	 * Shut down the connection thread gracefully.
	 */
	public static final int SHUTDOWN = 2;
	
	/**
	 * Stop the download.
	 */
	public static final int ABORT_DOWNLOAD = 3;
}
