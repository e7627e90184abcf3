/*
 * Tab descriptor pairing LoggingController with LoggingPanel through the ExportDialogBase base.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.mvc.ExportDialogBase;

public class LoggingTabDescriptor extends ExportDialogBase<LoggingController, LoggingPanel> {
    public LoggingTabDescriptor() {
        super(LoggingController.class, LoggingPanel.class);
    }
}
