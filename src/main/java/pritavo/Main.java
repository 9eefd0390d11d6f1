/*
 * Starts the GUI. File logging is set up first, then a look and feel is registered, and then, on
 * the Swing event thread, the single shared main window gets double buffering, is centred, and is
 * either shown or left iconified and hidden. The window is built when the class loads, before main
 * runs. Other code reaches it through getMainWindow, and setLoggingLevel switches the root logger
 * between two thresholds.
 */
package pritavo;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.IOException;

import javax.swing.RepaintManager;
import javax.swing.UIManager;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
 * Starting class for the application.
 */
public class Main {
    private final static MainWindow mw = new MainWindow();

    /**
     * Starts the application.
     */
    public static void main(String[] args) {
        initLogging();
        // Install the Liquid look & feel for use in the application.
        UIManager.installLookAndFeel("Liquid", "com.birosoft.liquid.LiquidLookAndFeel");
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                RepaintManager currentManager = RepaintManager.currentManager(mw);
                currentManager.setDoubleBufferingEnabled(true);
                Utils.centreFrameOnScreen(mw);
                // Check if it should start minimized.
                if (mw.isStartMinimized()) {
                    mw.setState(Frame.ICONIFIED);
                    mw.setVisible(false);
                } else {
                    mw.setVisible(true);
                }
            }
        });
    }

    /**
     * Initialize the logging system.
     */
    private static void initLogging() {
        try {
            FileAppender fa = new FileAppender();
            fa.setLayout(new PatternLayout("%d [%15.15t] %-5p %30.30c %x - %m%n"));
            fa.setName("root");
            // Overwrites pritavo.log in the working directory on each start without buffering; the
            // size argument only matters when buffering is on.
            fa.setFile("pritavo.log", false, false, 1024); // No append.
            fa.setThreshold(Priority.DEBUG);

            Logger.getRootLogger().addAppender(fa);

            // Keeps the HttpClient wire loggers at INFO so their DEBUG traffic dumps are not
            // written, even though the appender accepts DEBUG.
            Logger.getLogger("httpclient.wire.header").setLevel(Level.INFO);
            Logger.getLogger("httpclient.wire.content").setLevel(Level.INFO);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.err.println("Cannot init logging system, quitting.");
            System.exit(2);
        }
    }

    public static void setLoggingLevel(String level) {
        // Any other value, including null, leaves the root logger at DEBUG.
        if ("Only Severe".equalsIgnoreCase(level)) {
            Logger.getRootLogger().setPriority(Priority.INFO);
        } else {
            Logger.getRootLogger().setPriority(Priority.DEBUG);
        }
    }

    public static MainWindow getMainWindow() {
        return mw;
    }
}
