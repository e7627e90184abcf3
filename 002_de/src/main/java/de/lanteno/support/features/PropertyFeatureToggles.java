/*
 * Answers feature checks from a Properties table keyed by the feature number as decimal text,
 * where the entry's value parsed as a boolean decides. Features missing from the table fall back
 * to defaultAllow. run loads the table from the file named by the system property
 * de.lanteno.app.feature.config.file and resets defaultAllow from the file's defaultAllow entry,
 * so it has to run before isEnabled gives configured answers. enable writes true entries into the
 * same in-memory table.
 */
package de.lanteno.support.features;

import de.lanteno.base.ThrowingRunnable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyFeatureToggles implements FeatureToggles, ThrowingRunnable {
    private Logger logger = LoggerFactory.getLogger(FeatureToggles.class);

    private Properties properties = new Properties();
    private boolean defaultAllow;

    public void setDefaultAllow(boolean defaultAllow) {
        this.defaultAllow = defaultAllow;
    }

    @Override
    public boolean isEnabled(long feature) {
        String fs = properties.getProperty(String.valueOf(feature));
        // Boolean.valueOf is true only for the text true, ignoring case, so a present entry such
        // as yes or 1 disables the feature instead of falling back to defaultAllow.
        return fs != null ? Boolean.valueOf(fs) : defaultAllow;
    }

    @Override
    public void run() {
        String fcf = System.getProperty("de.lanteno.app.feature.config.file");
        if (fcf != null) {
            File f = new File(fcf);
            logger.debug("loading feature config from " + f);

            if (f.exists()) {
                try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
                    properties.load(in);
                    logger.debug("loaded: " + properties);
                    // This replaces any value set by setDefaultAllow: a loaded file with no
                    // defaultAllow entry yields false.
                    defaultAllow = Boolean.valueOf(properties.getProperty("defaultAllow"));
                }
                catch (IOException e) {
                    // The error is logged and not thrown, so the caller continues, and if load
                    // fails defaultAllow keeps its earlier value.
                    logger.warn("error parsing feature config at " + f + ":" + e.getMessage());
                }
            }
            else {
                logger.warn("ignoring non-existent feature config file " + f.getAbsolutePath());
            }

        }

        if (defaultAllow) {
            logger.debug("configured to use default allow mode for features");
        }
    }

    @Override
    public boolean isAnyEnabled(long... features) {
        for (long feature : features) {
            if (isEnabled(feature)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void enable(long... features) {
        for (long feature : features) {
            properties.put(String.valueOf(feature), String.valueOf(true));
        }
    }
}
