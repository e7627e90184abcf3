/*
 * Handles Spring Boot's ApplicationFailedEvent: the start-up exception goes to the error log with
 * its stack trace and, as one line, to standard error.
 */
package de.lanteno.me;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Reports a failed start: the cause is logged and printed to standard error.
 */
public class ErrorReportListener implements ApplicationListener<ApplicationFailedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ErrorReportListener.class);

    @Override
    public void onApplicationEvent(ApplicationFailedEvent event) {
        final Throwable cause = event.getException();
        log.error("Media Engine failed to start", cause);
        // String concatenation uses the throwable's toString, so only its class name and message
        // appear here.
        System.err.println("Media Engine failed to start: " + cause);
    }
}
