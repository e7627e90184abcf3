/*
 * Logs one info line when Spring Boot reports that the application is starting: the app name from
 * a system property, the Java version, and the OS name and architecture.
 */
package de.lanteno.me;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.context.ApplicationListener;

/**
 * Logs the start of the engine with the Java runtime it runs on.
 */
public class StartupLogListener implements ApplicationListener<ApplicationStartingEvent> {

    private static final Logger log = LoggerFactory.getLogger(StartupLogListener.class);

    @Override
    public void onApplicationEvent(ApplicationStartingEvent event) {
        // An unset property prints as null in the message.
        log.info("Starting {} on Java {} ({} {})", System.getProperty("lanteno.app.name"),
                 System.getProperty("java.version"), System.getProperty("os.name"), System.getProperty("os.arch"));
    }
}
