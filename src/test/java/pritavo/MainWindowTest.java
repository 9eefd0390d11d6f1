/*
 * Builds the real main window over a saved configuration of two forums with automatic backups off.
 * It then checks that the log area holds exactly the selected forum's status, before and after the
 * selection moves to the other forum. Every Swing read and selection goes through invokeAndWait.
 */
package pritavo;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import pritavo.conf.Configuration;
import pritavo.conf.Forum;

public class MainWindowTest {
    @After
    public void removeConfiguration() {
        // Removes the configuration file the test saved, so later tests don't load its forums.
        new File("PritaVo.conf").delete();
    }

    @Test
    public void logShowsEachStatusLineOfTheSelectedForumOnce() throws Exception {
        for (String name : new String[] {"First", "Second"}) {
            Forum f = Configuration.addNewForum();
            f.setName(name);
            f.setDisableBackups(true);
        }
        Configuration.saveConfiguration();
        // Building the window loads the configuration, selects the first forum and starts the forum threads.
        MainWindow mw = Main.getMainWindow();
        Forum first = Configuration.getForumsDefined().get(0);
        Forum second = Configuration.getForumsDefined().get(1);
        // Both threads reach their wait before the status is changed, so their start-up lines are
        // already in place.
        StatusWaiter.waitFor(first, "Sleeping...");
        StatusWaiter.waitFor(second, "Sleeping...");
        first.updateStatus("line one\nline two");
        JTextArea log = find(mw, JTextArea.class);
        // textOf reads through invokeAndWait, which runs after every refresh already queued by
        // invokeLater, so the log is compared only once those are done.
        assertEquals(first.getStatus(0), textOf(log));

        final JList list = find(mw, JList.class);
        // The new selection must clear the area and show only the second forum's status.
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        assertEquals(second.getStatus(0), textOf(log));
    }

    private static String textOf(JTextArea log) throws Exception {
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = log.getText());
        return text[0];
    }

    /**
     * Searches depth-first and returns the first component of the type, or null if there is none.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
