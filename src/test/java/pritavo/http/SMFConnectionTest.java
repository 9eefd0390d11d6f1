/*
 * Starts an SMFForum HTTP server on a free local port for each test and adds forums to a Scheduler
 * of the test's own. The forums are driven through the status text their threads write, which the
 * tests wait on with StatusWaiter. Backups land in a temporary folder, so a test can open the dump
 * named in the status or count the files left. The tests cover both forum versions, gzip and plain
 * dumps, a backup at start-up, refused logins, stopping a long download and a configuration reload
 * during a download; tearDown shuts the scheduler down before the server stops.
 */
package pritavo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pritavo.Main;
import pritavo.StatusWaiter;
import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.run.Scheduler;
import smfstub.SMFForum;

/**
 * Backups run by the scheduler's forum threads against the SMF stand-in.
 */
public class SMFConnectionTest {
    /**
     * Separate from the scheduler the window starts, so these forums run only on this one.
     */
    private Scheduler scheduler = new Scheduler(Main.getMainWindow());
    private SMFForum smf;
    @Rule
    public TemporaryFolder backupDir = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each test's dumps go to its own temporary folder, which JUnit removes afterwards.
        Configuration.setBackupDir(backupDir.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        scheduler.shutdown();
        smf.stop();
    }

    private String startSMF(int version, int rows, long pauseMillis) throws Exception {
        smf = new SMFForum("admin", "secret", version, rows, pauseMillis);
        // Port 0 lets the server take a free port, which start returns.
        return "http://127.0.0.1:" + smf.start(0) + "/index.php";
    }

    private static Forum newForum(String url, int version, String pass, boolean compress) {
        Forum f = new Forum();
        f.setDefaults();
        f.setName("Forum v" + version + " " + pass);
        f.setUrl(url);
        f.setPass(pass);
        f.setVersion(version);
        f.setDoCompression(compress);
        // Automatic backups are off, so a backup runs only when the test asks for one.
        f.setDisableBackups(true);
        return f;
    }

    /**
     * Adds the forum and has it back up at once, as Backup now does.
     */
    private String backUpNow(Forum f, String expected) throws Exception {
        scheduler.addForum(f);
        // runForum is called only once the thread has started and is waiting.
        StatusWaiter.waitFor(f, "Sleeping...");
        scheduler.runForum(f);
        return StatusWaiter.waitFor(f, expected);
    }

    private static String dumpOf(String status, boolean compressed) throws Exception {
        int start = status.indexOf("Using file: ") + "Using file: ".length();
        // The path runs from "Using file: " to the end of that status line.
        String path = status.substring(start, status.indexOf(System.lineSeparator(), start));
        assertTrue(path.endsWith(compressed ? ".sql.gz" : ".sql"));
        InputStream in = new FileInputStream(path);
        if (compressed) {
            in = new GZIPInputStream(in);
        }
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // file.
            return s.useDelimiter("\\A").next();
        }
    }

    private static void assertWholeDump(String dump, int rows) {
        assertTrue(dump.contains("CREATE TABLE smf_messages"));
        assertTrue(dump.contains("INSERT INTO smf_members VALUES (1, 'admin');"));
        // The dump must end with the last message row, so a download cut short fails here.
        assertTrue(dump.endsWith("VALUES (" + rows + ", 1, 'Message " + rows + "', 'Body of message " + rows
                + " of the stand-in forum.');\n"));
    }

    @Test
    public void backsUpVersion2Compressed() throws Exception {
        Forum f = newForum(startSMF(2, 500, 0), 2, "secret", true);
        assertWholeDump(dumpOf(backUpNow(f, "Download complete"), true), 500);
    }

    @Test
    public void backsUpVersion1Uncompressed() throws Exception {
        Forum f = newForum(startSMF(1, 500, 0), 1, "secret", false);
        assertWholeDump(dumpOf(backUpNow(f, "Download complete"), false), 500);
    }

    @Test
    public void backsUpAtStartupWhenLoadedSo() throws Exception {
        Forum f = newForum(startSMF(2, 10, 0), 2, "secret", false);
        f.setDoBackupWhenForumStarts(true);
        f.setDisableBackups(false);
        // A backup at start-up is only made for forums loaded from the configuration.
        Forum loaded = new Forum();
        loaded.load(f.save("forum", 0), "forum", 0);
        scheduler.addForum(loaded);
        assertWholeDump(dumpOf(StatusWaiter.waitFor(loaded, "Download complete"), false), 10);
    }

    @Test
    public void refusedBackupsWriteNoFile() throws Exception {
        String url = startSMF(2, 10, 0);
        backUpNow(newForum(url, 2, "wrong", true), "Login failed");
        // A version 1 forum against the version 2 server never reaches a maintenance page it
        // knows.
        backUpNow(newForum(url, 1, "secret", true), "Access denied");
        assertEquals(0, backupDir.getRoot().list().length);
    }

    @Test
    public void stopDownloadEndsALongDownload() throws Exception {
        // 100000 rows with 200 ms after every 100 make 1000 pauses, about 200 seconds, so the
        // download is still running when it is stopped.
        Forum f = newForum(startSMF(2, 100000, 200), 2, "secret", false);
        backUpNow(f, "Downloading...");
        scheduler.stopForum(f);
        String stopped = "Terminating active connection.";
        // The thread waits for its next run again, without having finished the download.
        StatusWaiter.waitFor(f, "Sleeping...", StatusWaiter.waitFor(f, stopped).indexOf(stopped));
        assertFalse(f.getStatus(0).contains("Download complete"));
        assertEquals(0, backupDir.getRoot().list().length);
    }

    @Test
    public void reloadDuringABackupIsAppliedAndTheThreadWaits() throws Exception {
        Forum f = newForum(startSMF(2, 100000, 200), 2, "secret", false);
        backUpNow(f, "Downloading...");
        // The scheduler signals a reload to the thread of a forum that it meets again.
        Configuration.setForumsDefined(new Vector<Forum>(Arrays.asList(f)));
        scheduler.reloadConfig();
        String reloaded = "Configuration reloaded";
        int at = StatusWaiter.waitFor(f, reloaded).indexOf(reloaded);
        StatusWaiter.waitFor(f, "Sleeping...", at);
        // No backup starts before the next run.
        Thread.sleep(1000);
        // Only the status written after the reload is searched, so the backup that was already
        // running doesn't count.
        assertFalse(f.getStatus(0).substring(at).contains("Starting backup procedure."));
    }
}
