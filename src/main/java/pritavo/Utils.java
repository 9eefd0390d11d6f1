/*
 * Static helpers used across the application: shutting down, placing dialogs and frames on screen,
 * converting between "H:M" strings and dates, reversibly scrambling passwords for storage, and
 * formatting sizes and stack traces as text. encrypt and decrypt form a pair, and decrypt reads
 * back exactly the slots that encrypt fills.
 */
package pritavo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.log4j.Logger;

import pritavo.conf.Configuration;
import pritavo.run.Scheduler;

/**
 * This class contains static helper methods for the whole application.
 */
public class Utils {
    private static Logger log = Logger.getLogger(Utils.class);

    private Utils() {
    }

    /**
     * The configuration is saved before the scheduler is stopped, and System.exit means this call
     * never returns.
     */
    public static void exitApplication(Scheduler sch) {
        Configuration.saveConfiguration();
        sch.shutdown();
        System.exit(0);
    }

    //	Center a dialog relative to a parent frame

    public static void centerDialogInParent(JFrame parent, JDialog dialog) {
        Point topLeft = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        Dimension mySize = dialog.getSize();

        int x;
        int y;

        // Example: a parent 800 wide at x=100 and a dialog 300 wide give x = (800-300)/2 + 100 =
        // 350. A dialog wider than its parent is shifted left of it by half the excess.
        if (parentSize.width > mySize.width) {
            x = ((parentSize.width - mySize.width) / 2) + topLeft.x;
        } else {
            x = topLeft.x - ((mySize.width - parentSize.width) / 2);
        }

        if (parentSize.height > mySize.height) {
            y = ((parentSize.height - mySize.height) / 2) + topLeft.y;
        } else {
            y = topLeft.y - ((mySize.height - parentSize.height) / 2);
        }

        // The top-left corner is clamped to the screen origin; the right and bottom edges are not
        // checked.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        dialog.setLocation(x, y);
    }


    /**
     * Centers the frame on screen.
     */
    public static void centreFrameOnScreen(JFrame frame) {
        // Store Center Point of the screen
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        // Store Maximum window Bounds
        Rectangle bounds = ge.getMaximumWindowBounds();
        // Calculate the new location of the window
        int w = Math.max(bounds.width / 2, Math.min(frame.getWidth(), bounds.width));
        // Each side is the frame's own size capped at the usable bounds but never below half of
        // them. For example, bounds of 1600x900 and a 400x300 frame give 800x450, placed at the
        // centre minus half that size.
        int h = Math.max(bounds.height / 2, Math.min(frame.getHeight(), bounds.height));
        int x = center.x - w / 2;
        int y = center.y - h / 2;

        frame.setBounds(x, y, w, h);

        if ((w == bounds.width) && (h == bounds.height)) {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        frame.validate();
    }

    /**
     * Expects "H:M". Only the hour and minute are replaced, so today's date and the current
     * seconds stay. Missing or non-numeric parts are logged and the current time is returned
     * instead.
     */
    public static Date createDateFromString(String hm) {
        try {
            StringTokenizer st = new StringTokenizer(hm, ":");
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
            gc.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));
            return gc.getTime();
        } catch (Exception e) {
            log.error(e);
            return new Date();
        }
    }

    public static String getHourAsString(Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        // Minutes are not zero-padded, so 9:05 becomes "9:5", which createDateFromString still
        // parses back.
        return "" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /**
     * Ultra-crappy encription. Esp. that the password is easy to read if you
     * know how.
     */
    public static String encrypt(String password) {
        try {
            byte[] encr = new byte[128]; // Encrypted password.
            Random r = new Random();

            /**
             * Initializing encrypted string.
             */
            for (int i = 0; i < 128; i++) {
                int c = Math.abs(r.nextInt()) % 24;
                encr[i] = (byte) ('a' + c);
            }

            for (int i = 0; i < password.length(); i++) {
                // Each password character, shifted up by 5, goes into every fourth slot starting
                // at 1 (1, 5, 9, ...), so 'a' is stored as 'f'. A password longer than 32
                // characters runs past the array, and the catch then returns it unchanged.
                encr[i * 4 + 1] = (byte) (password.charAt(i) + 5);
            }
            // The last byte stores the length as an offset from 'a'; decrypt uses it to know how
            // many slots to read.
            encr[127] = (byte) (password.length() + 'a');

            return new String(encr);
        } catch (Exception e) {
            log.error(e);
            return password;
        }
    }

    public static String decrypt(String encpassword) {
        try {
            // Reads the length from position 127 and undoes the +5 shift at the same slots; a
            // string that is too short or malformed is logged and returned as it is.
            int len = encpassword.charAt(127) - 'a';
            byte[] pass = new byte[len];
            for (int i = 0; i < len; i++) {
                pass[i] = (byte) (encpassword.charAt(i * 4 + 1) - 5);
            }
            return new String(pass);
        } catch (Exception e) {
            log.error("Unable to decrypt.", e);
            return encpassword;
        }
    }

    /**
     * Values under 1024 come back as bare numbers with no unit; larger ones are truncated to whole
     * kilobytes, so 1536 gives "1 kb".
     */
    public static String getLongAsKilo(long value) {
        if (value < 1024) {
            return "" + value;
        }

        return (value / 1024) + " kb";
    }

    /**
     * Returns the whole printed trace plus a trailing newline, with no length cap.
     */
    public static String getStackTraceAsString(Throwable t) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        t.printStackTrace(ps);
        try {
            baos.close();
        } catch (IOException ioe) {
            log.error("Unable to close output stream.", ioe);
        }
        return baos.toString() + "\n";
    }
}
