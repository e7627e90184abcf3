package de.lanteno.mediatool.debug;

import de.lanteno.ui.ComponentProvider;

/**
 * Pairs LoggingConfigurator as the model task with LoggingPanel as the view. No fields are needed,
 * because the configurator reads Logback on its own.
 */
public class LoggingStatusComponent extends ComponentProvider<LoggingConfigurator, LoggingPanel> {

    public LoggingStatusComponent() {
        super(LoggingConfigurator.class, LoggingPanel.class);
    }
}
