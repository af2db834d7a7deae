/*
 * Checks Configuration's lookup order (system property, then file, then default) and its fallback
 * to the default for values that do not parse. It relies on a configuration file that sets
 * test.fromFile to "file" and test.notBoolean to text other than "true".
 */
package com.quatalio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void systemPropertyOverFileOverDefault() {
        System.setProperty("test.overridden", "system");
        try {
            assertEquals("system", Configuration.getInstance().get("test.overridden", "default"));
            assertEquals("file", Configuration.getInstance().get("test.fromFile", "default"));
            assertEquals("default", Configuration.getInstance().get("test.absent", "default"));
        } finally {
            // Cleared so that later tests in the same JVM read the file value again.
            System.clearProperty("test.overridden");
        }
    }

    @Test
    public void valuesThatDoNotParse() {
        assertEquals(7, Configuration.getInstance().getInt("test.notNumber", 7));
        assertEquals(7L, Configuration.getInstance().getLong("test.notNumber", 7L));
        // only an absent key gives the default; any other text than "true" is false
        assertFalse(Configuration.getInstance().getBoolean("test.notBoolean", true));
    }
}
