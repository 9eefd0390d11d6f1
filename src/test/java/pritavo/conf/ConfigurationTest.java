/*
 * Round-trips the whole configuration through the PritaVo.conf file. It sets two forums and every
 * global setting and saves. It then overwrites each setting in memory with a different value and
 * loads, so each assertion can only pass if the value came from the file. The password is checked
 * twice: it must be absent from the file as plain text, yet equal after loading.
 */
package pritavo.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {
    @After
    public void removeConfiguration() {
        // Removes the file that saveConfiguration wrote, so no other test loads it.
        new File("PritaVo.conf").delete();
    }

    @Test
    public void savedConfigurationLoadsBack() throws Exception {
        Forum first = Configuration.addNewForum();
        first.setName("First");
        first.setPass("p4ss word");
        first.setVersion(1);
        first.setDoCompression(false);
        first.setStartAt("2:30");
        first.setDisableBackups(true);
        Configuration.addNewForum().setName("Second");
        Configuration.setProxyEnabled(true);
        Configuration.setProxyHost("proxy.local");
        Configuration.setProxyPort("3128");
        Configuration.setBackupDir("/tmp/backups");
        Configuration.setLoggingLevel("Everything");
        Configuration.setDividerLocation("222");
        Configuration.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
        Configuration.setUserAgent("Agent/1");
        Configuration.setStartupOption("Minimized");
        // A copy of the list that holds the same forums, so it still has them after
        // setForumsDefined replaces the configuration's list.
        Vector<Forum> saved = new Vector<Forum>(Configuration.getForumsDefined());
        Configuration.saveConfiguration();

        // The file is read as UTF-8 text, and the plain password must not appear in it.
        assertFalse(new String(Files.readAllBytes(new File("PritaVo.conf").toPath()), "UTF-8").contains("p4ss word"));
        Configuration.setForumsDefined(new Vector<Forum>());
        Configuration.setProxyEnabled(false);
        Configuration.setProxyHost("");
        Configuration.setProxyPort("");
        Configuration.setBackupDir("");
        Configuration.setLoggingLevel("Only Severe");
        Configuration.setDividerLocation("150");
        Configuration.setLookAndFeel(null);
        Configuration.setUserAgent("");
        Configuration.setStartupOption(null);
        Configuration.loadConfiguration();

        assertEquals(saved.size(), Configuration.getForumsDefined().size());
        for (int i = 0; i < saved.size(); i++) {
            Forum loaded = Configuration.getForumsDefined().get(i);
            assertEquals(saved.get(i).getPass(), loaded.getPass());
            // Every other saved entry must match; the password entry is left out here and checked
            // through getPass above.
            assertEquals(withoutPassword(saved.get(i)), withoutPassword(loaded));
        }
        assertTrue(Configuration.isProxyEnabled());
        assertEquals("proxy.local", Configuration.getProxyHost());
        assertEquals("3128", Configuration.getProxyPort());
        assertEquals("/tmp/backups", Configuration.getBackupDir());
        assertEquals("Everything", Configuration.getLoggingLevel());
        assertEquals("222", Configuration.getDividerLocation());
        assertEquals("com.birosoft.liquid.LiquidLookAndFeel", Configuration.getLookAndFeel());
        assertEquals("Agent/1", Configuration.getUserAgent());
        assertEquals("Minimized", Configuration.getStartupOption());
    }

    /**
     * The forum's saved entries; the password is stored in a form that changes from save to save.
     */
    private static Properties withoutPassword(Forum f) {
        // Keys take the form prefix.index.field, e.g. forum.0.password.
        Properties entries = f.save("forum", 0);
        entries.remove("forum.0.password");
        return entries;
    }
}
