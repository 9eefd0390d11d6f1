package pritavo.run;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import pritavo.MainWindow;
import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.http.SMFConnection;
import pritavo.http.SMFSignal;

/**
 * Runs reloadConfig once on its own thread, then ends.
 */
public class Scheduler extends Manageable {

	private static Logger log = Logger.getLogger(Scheduler.class);

	Hashtable<Forum, SMFConnection> threads;
	MainWindow mw;

	public Scheduler(MainWindow mw) {
		this.mw = mw;
		this.threads = new Hashtable<Forum, SMFConnection> ();
	}

	@Override
	public void doJob() {
		this.reloadConfig();
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Keys are enumerated while removeForum deletes entries from the same Hashtable.
		Enumeration<Forum> e = this.threads.keys();
		while (e.hasMoreElements()) {
			Forum f = e.nextElement();
			this.removeForum(f);
		}
	}

	/** Signal the forum thread to stop.
	 *
	 * @param f forum that should be stopped
	 */
	public void stopForum(Forum f) {
		SMFConnection conn = this.threads.get(f);
		if (conn != null) {
			conn.signal(SMFSignal.ABORT_DOWNLOAD);
		}
	}

	/** Start a forum immediately.
	 *
	 * @param f forum that should start running.
	 */
	public void runForum(Forum f) {
		SMFConnection conn = this.threads.get(f);
		if (conn != null) {
			conn.signal(SMFSignal.RUN_FORCED_BACKUP);
		}
	}

	/** Add a forum to the scheduler and start its thread.
	 * An existing thread for the same forum is removed first.
	 *
	 * @param f
	 */
	public void addForum(Forum f) {
		// Joins any old thread for this forum first, so one forum never has two live connections.
		this.removeForum(f);
		SMFConnection conn = new SMFConnection(f);
		this.threads.put(f, conn);
        f.updateStatus("About to start thread.");
		// Lowest priority keeps backup threads from competing with the window.
		conn.setPriority(Thread.MIN_PRIORITY);
		conn.start();
	}

	/** Remove a forum from the scheduler, this will
	 * cause the forum to immediately shut down.
	 *
	 * @param f
     *
     * TODO: This blocks so the gui might freeze.
	 */
	public void removeForum(Forum f) {
		if (this.threads.containsKey(f)) {
			SMFConnection conn = this.threads.get(f);
            f.updateStatus("Forum thread is running. Shutting it down.");
			conn.shutdown();
            try {
                // Waits until the connection thread ends; the calling thread is blocked meanwhile.
                conn.join();
            } catch(Exception e) {
                f.updateStatus(e.getMessage());
            }
			// Removed only after join returns or fails, so containsKey stays true during shutdown.
			this.threads.remove(f);
            f.updateStatus("Forum thread shut down.");
		}
	}

	/** Stop all forums from running.
	 *
	 */
	public void stopAllForums() {
		Enumeration<Forum> e = this.threads.keys();
		while (e.hasMoreElements()) {
			// Every stored connection is non-null, so no null check is needed.
			SMFConnection conn = this.threads.get(e.nextElement());
			conn.signal(SMFSignal.ABORT_DOWNLOAD);
		}
	}

	/** Reload forums from the configuration: forums that already
	 * have a thread are signalled, new forums are added and started.
	 *
	 */
	public void reloadConfig() {
		Vector<Forum> v = Configuration.getForumsDefined();
		for (int i = 0; i < v.size(); i++) {
			Forum f = v.elementAt(i);
			// Matching uses Forum equality, so an equal forum object reuses the existing thread.
			if (this.threads.containsKey(f)) {
				SMFConnection conn = this.threads.get(f);
				conn.signal(SMFSignal.RELOAD_CONFIG);
			} else {
				this.addForum(f);
			}
		}
	}

}
