/*
 * Checks how Forum.load reads the version and compression entries, depending on whether the
 * properties carry config.version.
 */
package pritavo.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ForumTest {
    @Test
    public void loadAppliesTheVersionAndCompressionRules() {
        Forum f = new Forum();
        f.setDefaults();
        Properties conf = f.save("forum", 0);
        conf.setProperty("forum.0.version", "3");
        conf.remove("forum.0.compression");
        // Written before config.version existed: versions 2 to 4 are SMF 2.0, and compression is on.
        Forum old = new Forum();
        old.load(conf, "forum", 0);
        assertEquals(2, old.getVersion());
        assertTrue(old.isDoCompression());

        // With config.version present, the same version 3 is kept and compression follows its
        // entry.
        conf.setProperty("config.version", "1");
        conf.setProperty("forum.0.compression", "false");
        Forum current = new Forum();
        current.load(conf, "forum", 0);
        assertEquals(3, current.getVersion());
        assertFalse(current.isDoCompression());
    }
}
