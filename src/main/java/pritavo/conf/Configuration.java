/*
 * Holds the application's settings in static fields and saves them as an XML properties file,
 * PritaVo.conf, in the working directory. loadConfiguration replaces the forum list and settings
 * from that file when it exists. saveConfiguration writes every setting, each forum's entries
 * under numbered "forum" keys, and a forum count. A second vector serves as an undo copy:
 * backupSettings snapshots the list, restoreSettings puts it back, and a successful save also
 * takes a snapshot.
 */
package pritavo.conf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import pritavo.ErrorHandler;

/**
 * Contains (and modifies) configuration option for the smf backup program.
 */
public class Configuration {
    private Logger log = Logger.getLogger(Configuration.class);
    /**
     * Name of configuration file.
     */
    private static final String filename = "PritaVo.conf";
    /**
     * Stores configuration status.
     */
    private static boolean configHasChanged = false;
    /**
     * Poor man backup of the configuration. Normally, it needs to store only one.
     */
    private static Vector<Forum> backupForumsDefined;
    /**
     * Stores the configuration.
     */
    private static Vector<Forum> forumsDefined = new Vector<Forum>();

    /**
     * These defaults apply until loadConfiguration overrides them; backupDir starts as the
     * absolute working directory.
     */
    private static String proxyHost = "";
    private static String proxyPort = "";
    private static boolean proxyEnabled = false;
    private static String backupDir = Configuration.getCurrentPath();
    private static String loggingLevel = "Only Severe";
    private static String dividerLocation = "150";
    /**
     * These three stay null until set; saving writes a null userAgent or startupOption as an empty
     * string and leaves lookAndFeel out when it is null.
     */
    private static String lookAndFeel;
    private static String userAgent;
    private static String startupOption;

    static {
        backupForumsDefined = new Vector<Forum>();
        configHasChanged = false;
    }

    private Configuration() {
    }

    /**
     * Called from outside to help in restoring configuration if update has been cancelled.
     */
    public static void backupSettings() {
        // Copies the Forum references, not the objects, so restoreSettings undoes additions and
        // removals but not edits made to a Forum afterwards.
        backupForumsDefined.clear();
        backupForumsDefined.addAll(forumsDefined);
    }

    public static void restoreSettings() {
        // Cleared in place, so anyone holding the vector from getForumsDefined sees the restored
        // contents.
        forumsDefined.clear();
        forumsDefined.addAll(backupForumsDefined);
    }

    public static Forum addNewForum() {
        Forum f = new Forum();
        f.setDefaults();
        forumsDefined.addElement(f);
        setConfigurationChanged();
        return f;
    }

    public static void removeForum(Forum f) {
        forumsDefined.remove(f);
        setConfigurationChanged();
    }

    /**
     * Properties rejects null values, so nullable strings are stored as empty.
     */
    private static String nvl(String arg) {
        if (arg != null) {
            return arg;
        }
        return "";
    }

    public static void saveConfiguration() {
        Properties conf = new Properties();
        BufferedOutputStream bos = null;
        conf.setProperty("proxy.enabled", proxyEnabled + "");
        conf.setProperty("proxy.host", nvl(proxyHost));
        conf.setProperty("proxy.port", nvl(proxyPort));
        // These three are stored without nvl, so they must not be null when saving.
        conf.setProperty("backup.directory", backupDir);
        conf.setProperty("logging.level", loggingLevel);
        conf.setProperty("divider.location", dividerLocation);
        conf.setProperty("startup.option", nvl(startupOption));
        conf.setProperty("user.agent", nvl(userAgent));
        conf.setProperty("config.version", "1");
        for (int i = 0; i < forumsDefined.size(); i++) {
            // Each forum adds its own entries keyed by the "forum" prefix and its index, so
            // indices run from 0 to count-1, matching what loadConfiguration reads.
            conf.putAll(forumsDefined.elementAt(i).save("forum", i));
        }
        conf.setProperty("forums.count", "" + forumsDefined.size());
        if (lookAndFeel != null) {
            conf.setProperty("look.and.feel", lookAndFeel);
        }
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filename));
            conf.storeToXML(bos, "Generated automatically. Modify at your own risk :)");
            // The flag is cleared and a new undo snapshot taken only after a successful write; on
            // failure an error dialog is shown and the flag keeps its value.
            configHasChanged = false;
            backupSettings();
        } catch (Throwable t) {
            ErrorHandler.showError("Unable to save configuration.", t);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    ErrorHandler.showError("Unable to close the configuration file.", e);
                }
            }
        }
    }

    public static void loadConfiguration() {
        Properties conf = new Properties();
        BufferedInputStream bis = null;
        try {
            // With no file, the defaults and the current forum list stay as they are.
            if (!(new File(filename).isFile())) {
                return; // File does not exist.
            }

            bis = new BufferedInputStream(new FileInputStream(filename));
            conf.loadFromXML(bis);

            // A missing count makes parseInt throw, so the catch shows the load error before any
            // state has been replaced.
            int forums = Integer.parseInt(conf.getProperty("forums.count"));
            // A new vector is assigned rather than the old one being cleared, so references
            // obtained earlier keep the old list, and the undo copy is not refreshed here.
            forumsDefined = new Vector<Forum>();
            for (int i = 0; i < forums; i++) {
                Forum f = new Forum();
                f.load(conf, "forum", i);
                forumsDefined.addElement(f);
            }
            configHasChanged = false;

            lookAndFeel = conf.getProperty("look.and.feel");
            // An absent proxy.enabled parses as false and absent proxy or startup entries become
            // null, while the backup directory, logging level and divider location keep their
            // current values as getProperty defaults.
            setProxyEnabled(Boolean.parseBoolean(conf.getProperty("proxy.enabled")));
            setProxyHost(conf.getProperty("proxy.host"));
            setProxyPort(conf.getProperty("proxy.port"));
            setBackupDir(conf.getProperty("backup.directory", backupDir));
            setLoggingLevel(conf.getProperty("logging.level", loggingLevel));
            setDividerLocation(conf.getProperty("divider.location", dividerLocation));
            setStartupOption(conf.getProperty("startup.option"));
            setUserAgent(conf.getProperty("user.agent"));

        } catch (Throwable t) {
            ErrorHandler.showError("Unable to load configuration.", t);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    ErrorHandler.showError("Unable to close the configuration file.", e);
                }
            }
        }
    }

    private static String getCurrentPath() {
        // An empty relative path resolves against the working directory.
        return new File("").getAbsolutePath();
    }

    public static void setLookAndFeel(String newClass) {
        lookAndFeel = newClass;
    }

    public static String getLookAndFeel() {
        return lookAndFeel;
    }

    public static Vector<Forum> getForumsDefined() {
        return forumsDefined;
    }

    public static void setForumsDefined(Vector<Forum> aForumsDefined) {
        // Swaps the list reference without marking the configuration changed.
        forumsDefined = aForumsDefined;
    }

    public static boolean isConfigurationChanged() {
        return configHasChanged;
    }

    /**
     * Only a successful load or save clears this flag again.
     */
    public static void setConfigurationChanged() {
        configHasChanged = true;
    }

    public static String getDividerLocation() {
        return dividerLocation;
    }

    public static void setDividerLocation(String aDividerLocation) {
        dividerLocation = aDividerLocation;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static void setProxyHost(String aProxyHost) {
        proxyHost = aProxyHost;
    }

    public static String getProxyPort() {
        return proxyPort;
    }

    public static void setProxyPort(String aProxyPort) {
        proxyPort = aProxyPort;
    }

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public static void setProxyEnabled(boolean aProxyEnabled) {
        proxyEnabled = aProxyEnabled;
    }

    public static String getBackupDir() {
        return backupDir;
    }

    public static void setBackupDir(String aBackupDir) {
        backupDir = aBackupDir;
    }

    public static String getLoggingLevel() {
        return loggingLevel;
    }

    public static void setLoggingLevel(String aLoggingLevel) {
        loggingLevel = aLoggingLevel;
    }

    public static String getStartupOption() {
        return startupOption;
    }

    public static void setStartupOption(String startupOption) {
        Configuration.startupOption = startupOption;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String userAgent) {
        // Null or blank input falls back to a fixed HttpClient agent string, so after any call
        // here getUserAgent is not null.
        if (userAgent == null || userAgent.trim().length() == 0) {
            userAgent = "Jakarta Commons-HttpClient/3.1";
        }
        Configuration.userAgent = userAgent;
    }
}
