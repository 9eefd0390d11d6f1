package pritavo;

import static org.junit.Assert.fail;

import pritavo.conf.Forum;

/**
 * Waits for a forum's status, which its thread writes as it goes, to hold a text.
 */
public class StatusWaiter {
    public static String waitFor(Forum f, String text) throws InterruptedException {
        return waitFor(f, text, 0);
    }

    /**
     * Waits for the text at or after the given position of the status.
     */
    public static String waitFor(Forum f, String text, int from) throws InterruptedException {
        // Polls every 50 ms for up to 30 seconds; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30000;
        // from skips earlier occurrences of the same text in the status.
        while (f.getStatus(0).indexOf(text, from) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("No \"" + text + "\" in the status:\n" + f.getStatus(0));
            }
            Thread.sleep(50);
        }
        return f.getStatus(0);
    }
}
