/*
 * Background thread that runs 100 rounds about 150 ms apart; each round writes a fake status line
 * to every configured forum and then fires a log update on the main window.
 */
package pritavo;

import pritavo.conf.Configuration;
import pritavo.conf.Forum;

/**
 * Mainly used to test the GUI when live data is not present.
 */
public class TestLogging extends Thread {
    MainWindow listener;

    public TestLogging(MainWindow listener) {
        this.listener = listener;
    }

    public void run() {
        for (int i = 0; i < 100; i++) {
            // The size is read again on each pass, so forums added while the thread runs are
            // picked up.
            for (int j = 0; j < Configuration.getForumsDefined().size(); j++) {
                Forum f = Configuration.getForumsDefined().elementAt(j);
                f.updateStatus("Forum " + j + " at moment " + i);
            }
            try {
                listener.fireLogUpdate();
                Thread.sleep(150);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
