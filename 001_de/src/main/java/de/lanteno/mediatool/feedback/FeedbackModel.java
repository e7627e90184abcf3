/*
 * Keeps the form state of the feedback dialog as JavaFX properties: the message, the email, and
 * the switches for logs, all logs and thread dump.
 */
package de.lanteno.mediatool.feedback;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

class FeedbackModel {

    /**
     * These fields are package-private so that FeedbackModelBuilder can assign them directly.
     */
    StringProperty message;
    StringProperty email;
    BooleanProperty includeLogs;
    BooleanProperty allLogs;
    BooleanProperty threadDump;

    static FeedbackModelBuilder builder() {
        return new FeedbackModelBuilder();
    }

    StringProperty getMessage() {
        return message;
    }

    StringProperty getEmail() {
        return email;
    }

    BooleanProperty getIncludeLogs() {
        return includeLogs;
    }

    BooleanProperty getAllLogs() {
        return allLogs;
    }

    BooleanProperty getThreadDump() {
        return threadDump;
    }
}
