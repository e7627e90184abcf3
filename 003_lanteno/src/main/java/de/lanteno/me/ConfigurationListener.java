/*
 * Logs the active Spring profiles at info and each set storage directory property at debug;
 * ApplicationEnvironmentPreparedEvent comes before the application context exists, so this
 * listener has to be registered with the application itself, not as a bean.
 */
package de.lanteno.me;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Logs the active profiles and the storage directories once the environment is prepared.
 */
public class ConfigurationListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationListener.class);

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        final ConfigurableEnvironment env = event.getEnvironment();
        log.info("Active profiles: {}", Arrays.toString(env.getActiveProfiles()));
        // Each name is appended to de.lanteno.app.storage., so logDir is read from
        // de.lanteno.app.storage.logDir; unset ones log nothing.
        for (String dir : new String[]{"appDir", "logDir", "cacheDir", "tmpDir", "systemAppDir"}) {
            final String value = env.getProperty("de.lanteno.app.storage." + dir);
            if (value != null) {
                log.debug("Storage {}: {}", dir, value);
            }
        }
    }
}
