package pritavo.run;

/**
 * A base class to create threads from.  It defines both the thread
 * behaviour and provides methods to kill the threads.
 *
 */

public class Manageable extends Thread {

	/**
	 * Set true on thread start and false by shutdown; doJob implementations can poll it.
	 */
	private boolean running;

	private void startup() {
		this.running = true;
	}

	public void run() {
		this.startup();
		this.doJob();
	}

	public void shutdown() {
		this.running = false;
	}

	public void doJob() {};

}
