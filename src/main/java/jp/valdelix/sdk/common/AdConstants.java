/*
 * Holds the numeric codes shared with the server's settings and templates, and looks up the server
 * base URLs. Each enum keeps its wire value in a final int field, and getModelName turns an ad
 * model into the text sent as a query parameter. setting() loads settings.properties from this
 * class's package once, on first use. Environment2 and SdkConfig.isDebug read their values through
 * it.
 */
package jp.valdelix.sdk.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Constants of the ad SDK.
 */
public class AdConstants {

    /**
     * The ad models. The value is the "ad_model" the server's settings and templates use.
     */
    public enum InterstitialType {
        /**
         * The values are not consecutive. The server's numbers are kept as they stand, so getValue
         * must be used rather than ordinal().
         */
        LIST(1),
        AREA_RECTANGLE(2),
        INTERSTITIAL(5);

        private final int value;

        InterstitialType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The same ad model, as the "ad_model" query parameter.
         */
        public String getModelName() {
            // For example, AREA_RECTANGLE gives "2".
            return String.valueOf(value);
        }
    }

    public enum VerticalAlignment {
        TOP(1),
        MIDDLE(2),
        BOTTOM(3);

        private final int value;

        VerticalAlignment(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The "ad_type" of an ad in the server's ad data.
     */
    public enum AdType {
        BANNER(2),
        ICON(3),
        INTERSTITIAL(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Null until the first setting() call. After that the loaded values are kept for the life of
     * the process.
     */
    private static Properties settings;

    /**
     * A value from settings.properties beside this class.
     */
    static synchronized String setting(String key) {
        // The check and the load run under the class lock, so two threads cannot load the file
        // twice.
        if (settings == null) {
            Properties loaded = new Properties();
            InputStream in = AdConstants.class.getResourceAsStream("settings.properties");
            try {
                loaded.load(in);
                in.close();
            } catch (IOException e) {
                // An unreadable file fails with IllegalStateException, and settings stays null, so
                // a later call tries the load again.
                throw new IllegalStateException("settings.properties could not be read", e);
            }
            settings = loaded;
        }
        // An absent key gives null.
        return settings.getProperty(key);
    }

    /**
     * The server environments. Each one's base URL comes from settings.properties beside this
     * class, under the environment's name in lower case.
     */
    public enum Environment2 {
        SANDBOX,
        RELEASE,
        DEVELOP,
        STAGING;

        /**
         * The https base URL of the SDK's server, without a trailing slash.
         */
        public String getBaseUrl() {
            // For example, SANDBOX reads the key "sandbox".
            return setting(name().toLowerCase());
        }
    }
}
