/*
 * Integer states of an SMFConnection worker, held in its state field and set both by the worker
 * and by signal.
 */
package pritavo.http;

public class SMFState
{
	private SMFState() {}
	
	public static final int NOT_STARTED = 0;
	
	public static final int IDLE = 1;
	public static final int CONNECTION_IN_PROGRESS = 2;
	
	public static final int WAITING_FOR_NEXT_RUN = 3;
	public static final int FORCED_BACKUP = 4;
	public static final int ABORTING_DOWNLOAD = 5;
	
	public static final int RELOADING_CONFIG = 6;
	public static final int SHUTTING_DOWN = 7;
}
