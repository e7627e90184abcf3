/*
 * Builds a FeedbackModel from plain values. It starts from defaults: an empty message, no email,
 * logs and thread dump on, and only recent logs.
 */
package de.lanteno.mediatool.feedback;

import com.google.common.base.Strings;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

class FeedbackModelBuilder {

    private String message = "";
    /**
     * The email has no default, so a freshly built model holds a null email until the presenter
     * fills it from preferences or the license.
     */
    private String email = null;
    // not carried over into the built model
    private boolean flag = true;
    private boolean includeLogs = true;
    private boolean allLogs = false;
    private boolean threadDump = true;

    public FeedbackModelBuilder withMessage(String message) {
        // Null and empty input are both stored as "", so the message property never starts out
        // null.
        this.message = Strings.isNullOrEmpty(message) ? "" : message;
        return this;
    }

    public FeedbackModelBuilder withEmail(String email) {
        this.email = email;
        return this;
    }

    public FeedbackModelBuilder withFlag(boolean flag) {
        this.flag = flag;
        return this;
    }

    public FeedbackModelBuilder withIncludeLogs(boolean includeLogs) {
        this.includeLogs = includeLogs;
        return this;
    }

    public FeedbackModelBuilder withAllLogs(boolean allLogs) {
        this.allLogs = allLogs;
        return this;
    }

    public FeedbackModelBuilder withThreadDump(boolean threadDump) {
        this.threadDump = threadDump;
        return this;
    }

    /**
     * Each call wraps the current values in new property objects. Two models built from the same
     * builder therefore never share state.
     */
    public FeedbackModel build() {
        FeedbackModel model = new FeedbackModel();

        model.message = new SimpleStringProperty(message);
        model.email = new SimpleStringProperty(email);
        model.includeLogs = new SimpleBooleanProperty(includeLogs);
        model.allLogs = new SimpleBooleanProperty(allLogs);
        model.threadDump = new SimpleBooleanProperty(threadDump);

        return model;
    }
}
