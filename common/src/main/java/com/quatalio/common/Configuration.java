package com.quatalio.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * Configuration lets you recover your configuration file. to use this you need to write your properties in "default.properties" file.
 * Configuration allow your to override your default properties by using -DpropertyName=propertyValue. So for example you default properties in "default.properties"
 * <code>
 * force-ssl=false
 * </code>
 * And to override this you can use
 * <code>
 * java -Dforce-ssl=true -jar total.jar
 * </code>
 */
public class Configuration {

    /**
     * Loaded once when the class initialises. The leading slash resolves the name from the
     * classpath root.
     */
    private static final Configuration CONFIGURATION = new Configuration("/default.properties");

    private Properties m_properties = new Properties();

    private Configuration(String fileName) {
        try {
            InputStream is = Configuration.class.getResourceAsStream(fileName);
            if (is == null) {
                LogFactory.getLog(Configuration.class).warn("Configuration file '" + fileName + "' not found.");
            } else {
                m_properties.load(is);
                is.close();
            }
        } catch(IOException e) {
            // The instance is still created, so lookups fall back to system properties and
            // defaults.
            LogFactory.getLog(Configuration.class).error("Error loading configuration", e);
        }
    }

    /**
     * @return a configuration instance.
     */
    public static Configuration getInstance() {
        return CONFIGURATION;
    }

    /**
     * Find the correct value of a property. First the local System properties then the default property files is looked out.
     *
     * @param key key of the searched property value.
     * @param defaultVal default values
     * @return
     * defaultVal if not found for the key otherwise the value in the properties or system properties.
     */
    public String get(final String key, final  String defaultVal) {
        // System properties are read on every call, so one set at runtime overrides the file from
        // then on.
        String tmp = System.getProperty(key);
        if (tmp == null) {
            tmp = (String) m_properties.get( key);
            tmp = (tmp == null) ? defaultVal : tmp;
        }
        return tmp;
    }


    /**
     * Find the correct value of a property. First the local System properties
     * then the default property files is looked out.
     * @param key key of searched property value.
     * @param defaultVal default value if the key is not found or if value is not a number.
     * @return
     *  The default value if the key is not found or the value is not a number.
     *  Otherwise return the int contained in the property.
     */
    public int getInt(final String key ,final int defaultVal) {
        String str = get( key, null);
        if (str == null) {
            return defaultVal;
        }
        try {
            // Text that does not parse falls back to the default, including out-of-range numbers
            // such as "2147483648" and values with trailing spaces such as "8 ".
            return Integer.parseInt(str);
        }  catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Find the correct value of a property. First the local System properties
     * then the default property files is looked out.
     * @param key key of searched property value.
     * @param defaultVal default value if the key is not found.
     * @return
     * defaultValue if the key is not found, otherwise return the value.
     */
    public boolean getBoolean(final String key, final boolean defaultVal) {
        // Only "true" in any letter case gives true. Any other present value, such as "yes" or
        // "1", gives false rather than defaultVal, so the default applies only when the key is
        // absent everywhere.
        return Boolean.valueOf(get(key, String.valueOf(defaultVal)));
    }


    /**
     * Find the correct value of a property. First the local System properties
     * then the default property files is looked out.
     *
     * @param key key of searched property value.
     * @param defaultVal default value if the key is not found or if value is not a number.
     * @return
     *  The default value if the key is not found or the value is not a number.
     *  Otherwise the long contained in the property.
     */
    public long getLong(final String key, final long defaultVal) {
        String str = get(key, null);
        if (str == null) {
            return defaultVal;
        }
        try {
            return Long.parseLong(str);
        }  catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Use carefully this method.
     *
     * @return
     *  the properties loaded from the configuration file; System properties
     *  are not included.
     *
     */
    public Properties getProperties() {
        // Returns the live map, so changes made to it affect later get calls.
        return m_properties;
    }

}
