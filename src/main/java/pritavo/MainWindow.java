/*
 * Builds and runs the application's Swing window. The constructor reads everything from
 * Configuration first. It then lays out the forum list beside a read-only log area, adds a tray
 * icon where the platform has one, and last creates and starts the Scheduler. Every menu item, and
 * the tray's Exit, reaches actionPerformed, which picks its branch by the item's text, so each
 * label in createMenu must match its string there. Forum threads call fireLogUpdate, which queues
 * refreshLog on the event dispatch thread. The forum and settings dialogs are built by showForm
 * and write back to the Forum or Configuration only on OK.
 */
package pritavo;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultCaret;

import org.apache.log4j.Logger;

import pritavo.conf.Configuration;
import pritavo.conf.Forum;
import pritavo.run.Scheduler;

/**
 * The main window: the forums on one side, the selected forum's status log on the other, and the
 * actions on them. Creating it loads the configuration and starts the scheduler.
 */
public class MainWindow extends JFrame implements ActionListener {
    private static Logger log = Logger.getLogger(MainWindow.class);

    /**
     * Created last in the constructor; the close handler and the menu actions pass it to
     * Utils.exitApplication or call it for the selected forum.
     */
    private Scheduler scheduler;
    /**
     * Its data is the configuration's forum list, set again after a forum is added or removed; its
     * selection decides which forum the log shows.
     */
    private JList forumList;
    /**
     * Filled only by refreshLog, whose next request depends on this area's line count, so other
     * text written here would shift which status lines are fetched.
     */
    private JTextArea logArea = new JTextArea();
    /**
     * A single space keeps the label one line high when no forum is selected; an empty text would
     * give it no height.
     */
    private JLabel downloadLabel = new JLabel(" ");
    /**
     * The forum whose status the log area holds.
     */
    private Forum shownForum;
    /**
     * Stays null when the platform has no system tray or adding the icon fails, and
     * isStartMinimized depends on that.
     */
    private TrayIcon trayIcon;

    public MainWindow() {
        super("PritaVo");
        // The look and feel, logging level, forums and divider location below all come from the
        // configuration, so it is loaded first.
        Configuration.loadConfiguration();
        // Set before any component exists, so every component built below takes it without
        // updateComponentTreeUI.
        if (Configuration.getLookAndFeel() != null) {
            try {
                UIManager.setLookAndFeel(Configuration.getLookAndFeel());
            } catch (Exception e) {
                // A failure is only reported; the window goes on with the current look and feel.
                ErrorHandler.showError("Unable to set the look and feel.", e);
            }
        }
        Main.setLoggingLevel(Configuration.getLoggingLevel());

        // Swing does not close the frame itself; closing goes through the listener, which hands
        // the scheduler to Utils.exitApplication as the Exit item does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                Utils.exitApplication(scheduler);
            }
        });
        JMenuBar menuBar = new JMenuBar();
        // Each item's text is also its action command, matched by string in actionPerformed.
        menuBar.add(createMenu("File", new String[] {"Settings", "Test log view", "Exit"}));
        menuBar.add(createMenu("Forum", new String[] {"Add forum", "Edit forum", "Remove forum", "Backup now",
                "Stop download", "Stop all downloads"}));
        setJMenuBar(menuBar);

        forumList = new JList(Configuration.getForumsDefined());
        forumList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A change of selection makes refreshLog clear the area and load the new forum's whole
        // status.
        forumList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                refreshLog();
            }
        });
        logArea.setEditable(false);
        // The log follows the new lines, wherever the caret was when they came.
        ((DefaultCaret) logArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);
        logPanel.add(downloadLabel, BorderLayout.SOUTH);
        final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(forumList), logPanel);
        // The location is kept as text and must parse as an int, or the constructor throws
        // NumberFormatException; the listener below writes every move back as digits, e.g. a drag
        // to 240 stores "240".
        split.setDividerLocation(Integer.parseInt(Configuration.getDividerLocation()));
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                Configuration.setDividerLocation("" + split.getDividerLocation());
            }
        });
        getContentPane().add(split);
        // Selecting fires the listener above, so the first forum's status shows at once; with no
        // forums the index is out of range and nothing is selected.
        forumList.setSelectedIndex(0);
        installTrayIcon();

        // The scheduler starts the forum threads on its own thread: they reach this window through
        // Main.getMainWindow(), which is only set once this constructor has returned.
        scheduler = new Scheduler(this);
        scheduler.start();
    }

    private JMenu createMenu(String name, String[] items) {
        JMenu menu = new JMenu(name);
        for (int i = 0; i < items.length; i++) {
            JMenuItem item = new JMenuItem(items[i]);
            item.addActionListener(this);
            menu.add(item);
        }
        return menu;
    }

    /**
     * Returns with trayIcon null when there is no tray; the icon is kept only after the tray
     * accepts it.
     */
    private void installTrayIcon() {
        if (!SystemTray.isSupported()) {
            return;
        }
        PopupMenu menu = new PopupMenu();
        MenuItem exit = new MenuItem("Exit");
        // Same command as the File menu's Exit, so both take the same branch in actionPerformed.
        exit.addActionListener(this);
        menu.add(exit);
        // A blank placeholder image.
        TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "PritaVo", menu);
        icon.setImageAutoSize(true);
        icon.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A left click brings the window back from any state: setVisible for a hidden
                // window, NORMAL for an iconified one, toFront for one behind others.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    setVisible(true);
                    setState(NORMAL);
                    toFront();
                }
            }
        });
        try {
            SystemTray.getSystemTray().add(icon);
            trayIcon = icon;
        } catch (AWTException e) {
            log.error("Unable to put the icon in the system tray.", e);
        }
    }

    /**
     * A minimized start hides the window, so it is only done when the tray icon can bring it back.
     */
    public boolean isStartMinimized() {
        // E.g. "Minimized" on a platform without a tray gives false.
        return "Minimized".equals(Configuration.getStartupOption()) && trayIcon != null;
    }

    /**
     * Called from the forum threads whenever a forum's status or download count changes.
     */
    public void fireLogUpdate() {
        // Forum threads are not the event dispatch thread, so the refresh is queued rather than
        // run here; each call queues a refresh of its own.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshLog();
            }
        });
    }

    /**
     * Asks the forum for its status from the area's last line on. For example, an empty area
     * counts 1 line and asks from 0, which is the whole status; after "a\nb\n" it counts 3 lines
     * and asks from 2.
     */
    private void refreshLog() {
        Forum f = (Forum) forumList.getSelectedValue();
        // A reference comparison: any change of selection, including to none, empties the area so
        // the next append starts from the new forum's first line.
        if (f != shownForum) {
            shownForum = f;
            logArea.setText("");
        }
        if (f == null) {
            downloadLabel.setText(" ");
            return;
        }
        // One status line takes one line of the log area, so the lines shown give the first new one.
        logArea.append(f.getStatus(logArea.getLineCount() - 1));
        downloadLabel.setText("Downloaded: " + Utils.getLongAsKilo(f.getDownloadCount()));
    }

    /**
     * The selected forum is read before the branches, though Add forum replaces it with the new
     * one. Exit, Settings, Test log view, Stop all downloads and Add forum need no selection;
     * every command after the null check acts on the selected forum. Anything thrown in any
     * branch, checked or not, is shown through ErrorHandler instead of reaching the event dispatch
     * thread.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        Forum f = (Forum) forumList.getSelectedValue();
        try {
            if ("Exit".equals(command)) {
                Utils.exitApplication(scheduler);
            } else if ("Settings".equals(command)) {
                editSettings();
            } else if ("Test log view".equals(command)) {
                new TestLogging(this).start();
            } else if ("Stop all downloads".equals(command)) {
                scheduler.stopAllForums();
            } else if ("Add forum".equals(command)) {
                // addNewForum puts the forum in the configuration at once, so the backup taken
                // first lets Cancel take it out again with restoreSettings.
                Configuration.backupSettings();
                f = Configuration.addNewForum();
                if (editForum(f)) {
                    scheduler.addForum(f);
                    forumList.setListData(Configuration.getForumsDefined());
                    // The list is rebuilt to include the new forum, which is then selected and
                    // scrolled into view.
                    forumList.setSelectedValue(f, true);
                } else {
                    Configuration.restoreSettings();
                }
            } else if (f == null) {
                JOptionPane.showMessageDialog(this, "Select a forum first.", command, JOptionPane.INFORMATION_MESSAGE);
            } else if ("Edit forum".equals(command)) {
                // The scheduler finds a forum by its fields, so it lets go of the forum before they change.
                scheduler.removeForum(f);
                // The result is not needed: on Cancel the fields are unchanged and the forum goes
                // back to the scheduler as it was.
                editForum(f);
                scheduler.addForum(f);
                // Only a repaint is needed, as the list still holds the same object whose fields
                // may have changed.
                forumList.repaint();
            } else if ("Remove forum".equals(command)) {
                scheduler.removeForum(f);
                Configuration.removeForum(f);
                // Setting new data clears the selection, so the listener runs refreshLog with no
                // forum and the log empties.
                forumList.setListData(Configuration.getForumsDefined());
            } else if ("Backup now".equals(command)) {
                scheduler.runForum(f);
            } else if ("Stop download".equals(command)) {
                scheduler.stopForum(f);
            }
        } catch (Throwable t) {
            ErrorHandler.showError("Unable to do: " + command, t);
        }
    }

    /**
     * Shows the forum dialog; OK writes the fields to the forum.
     */
    private boolean editForum(Forum f) {
        // GridLayout gives every cell the largest preferred size, so this 25-column field widens
        // every field of the dialog.
        JTextField name = new JTextField(f.getName(), 25);
        JTextField url = new JTextField(f.getUrl());
        JTextField username = new JTextField(f.getUsername());
        JPasswordField pass = new JPasswordField(f.getPass());
        JSpinner startAt = new JSpinner(new SpinnerDateModel());
        startAt.setEditor(new JSpinner.DateEditor(startAt, "H:mm"));
        // The "H:mm" editor shows and edits only hours and minutes, the form the forum stores,
        // such as "2:30".
        startAt.setValue(Utils.createDateFromString(f.getStartAt()));
        // The next run is found by adding the repeat to the start time, which never ends on 0.
        JSpinner repeatEvery = new JSpinner(new SpinnerNumberModel(Math.max(1, Integer.parseInt(f.getRepeatEvery())), 1,
                9999, 1));
        // SMFConnection takes 2 for SMF 2.0 and any other version for SMF 1.x.
        JComboBox version = new JComboBox(new Integer[] {1, 2});
        version.setSelectedItem(f.getVersion());
        JCheckBox atStart = new JCheckBox("Backup when the program starts", f.isDoBackupWhenForumStarts());
        JCheckBox disable = new JCheckBox("Disable automatic backups", f.isDisableBackups());
        JCheckBox compress = new JCheckBox("Compress (gzip)", f.isDoCompression());
        // The empty labels leave the left cell blank beside each check box; Cancel returns before
        // any field is written, leaving the forum untouched.
        if (!showForm("Forum", new Object[] {"Name", name, "URL of the forum's index.php", url, "User name", username,
                "Password", pass, "Start at", startAt, "Repeat every (hours)", repeatEvery,
                "Forum version (2 = SMF 2.0)", version, "", atStart, "", disable, "", compress})) {
            return false;
        }
        f.setName(name.getText());
        f.setUrl(url.getText());
        f.setUsername(username.getText());
        // The password field yields a char array, turned into the String the forum keeps.
        f.setPass(new String(pass.getPassword()));
        f.setStartAt(Utils.getHourAsString((Date) startAt.getValue()));
        // The spinner holds an Integer, so e.g. 6 is stored as "6".
        f.setRepeatEvery(repeatEvery.getValue().toString());
        f.setVersion(((Integer) version.getSelectedItem()).intValue());
        f.setDoBackupWhenForumStarts(atStart.isSelected());
        f.setDisableBackups(disable.isSelected());
        f.setDoCompression(compress.isSelected());
        Configuration.setConfigurationChanged();
        return true;
    }

    /**
     * Shows the settings dialog; OK stores the settings and applies the logging level and the look
     * and feel at once.
     */
    private void editSettings() throws Exception {
        JCheckBox proxyEnabled = new JCheckBox("Use an HTTP proxy", Configuration.isProxyEnabled());
        JTextField proxyHost = new JTextField(Configuration.getProxyHost(), 25);
        JTextField proxyPort = new JTextField(Configuration.getProxyPort());
        // Final so that the browse listener can read and replace its text.
        final JTextField backupDir = new JTextField(Configuration.getBackupDir());
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser opens at the folder typed so far and lets only a folder be picked.
                JFileChooser chooser = new JFileChooser(backupDir.getText());
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(MainWindow.this) == JFileChooser.APPROVE_OPTION) {
                    backupDir.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        JPanel backupPanel = new JPanel(new BorderLayout());
        backupPanel.add(backupDir, BorderLayout.CENTER);
        backupPanel.add(browse, BorderLayout.EAST);
        JComboBox loggingLevel = new JComboBox(new String[] {"Only Severe", "Everything"});
        // Main.setLoggingLevel takes any other level for everything.
        loggingLevel.setSelectedIndex("Only Severe".equalsIgnoreCase(Configuration.getLoggingLevel()) ? 0 : 1);
        // Items are added in the array's order, so a combo index is also an index into this array,
        // which the lookup after OK relies on.
        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        JComboBox lookAndFeel = new JComboBox();
        for (int i = 0; i < lookAndFeels.length; i++) {
            lookAndFeel.addItem(lookAndFeels[i].getName());
            // Preselects the running look and feel by class name; if none matches, the first item
            // stays selected and OK switches to it.
            if (lookAndFeels[i].getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
                lookAndFeel.setSelectedIndex(i);
            }
        }
        JTextField userAgent = new JTextField(Configuration.getUserAgent());
        JComboBox startup = new JComboBox(new String[] {"Normal", "Minimized"});
        // Any stored value but "Minimized", null included, shows as Normal.
        startup.setSelectedIndex("Minimized".equals(Configuration.getStartupOption()) ? 1 : 0);
        if (!showForm("Settings", new Object[] {"", proxyEnabled, "Proxy host", proxyHost, "Proxy port", proxyPort,
                "Backup folder", backupPanel, "Logging level", loggingLevel, "Look and feel", lookAndFeel,
                "User-Agent", userAgent, "Start", startup})) {
            return;
        }
        Configuration.setProxyEnabled(proxyEnabled.isSelected());
        Configuration.setProxyHost(proxyHost.getText());
        Configuration.setProxyPort(proxyPort.getText());
        Configuration.setBackupDir(backupDir.getText());
        // The stored value is the item's text, "Only Severe" or "Everything", which the next
        // opening of this dialog reads back.
        Configuration.setLoggingLevel((String) loggingLevel.getSelectedItem());
        Main.setLoggingLevel(Configuration.getLoggingLevel());
        Configuration.setUserAgent(userAgent.getText());
        Configuration.setStartupOption((String) startup.getSelectedItem());
        String lookAndFeelClass = lookAndFeels[lookAndFeel.getSelectedIndex()].getClassName();
        // May throw for a look and feel that can't be loaded; by then the settings above are
        // stored and this one is not, and actionPerformed reports the error.
        UIManager.setLookAndFeel(lookAndFeelClass);
        // Restyles the components of this window that already exist.
        SwingUtilities.updateComponentTreeUI(this);
        Configuration.setLookAndFeel(lookAndFeelClass);
    }

    /**
     * Shows a modal OK/Cancel dialog with a label and a field on each row; a String is a label.
     */
    private boolean showForm(String title, Object[] labelsAndFields) {
        // Zero rows with two columns lets the rows grow with the array, so entries alternate label
        // and field; e.g. 20 entries make 10 rows.
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        for (int i = 0; i < labelsAndFields.length; i++) {
            Object o = labelsAndFields[i];
            // Anything that is not a String must be a Component, or the cast throws.
            form.add(o instanceof String ? new JLabel((String) o) : (Component) o);
        }
        JOptionPane pane = new JOptionPane(form, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        JDialog dialog = pane.createDialog(this, title);
        Utils.centerDialogInParent(this, dialog);
        // The dialog from createDialog is modal, so this blocks until OK, Cancel or the close box
        // ends it.
        dialog.setVisible(true);
        dialog.dispose();
        // getValue is OK_OPTION as an Integer after OK, and something else or null after Cancel or
        // closing; comparing from the Integer side copes with null.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue());
    }
}
