/*
 * One validation finding: a message and a severity held in lazily created JavaFX properties, plus
 * optional input and related components. warn, error and clear set both values together, and
 * observers of the properties, such as a list built by Validations, see each change. A result is
 * valid only when its message is empty and its severity is NONE.
 */
package de.lanteno.mediatool.validation;

import com.google.common.base.Strings;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationResult {

    private static final Logger logger = LoggerFactory.getLogger(ValidationResult.class);

    private final JComponent component;

    private final JComponent relatedComponent;

    private StringProperty messageProperty;

    private ObjectProperty<Severity> severityProperty;

    public ValidationResult() {
        this(null, null);
    }

    /**
     * @param component        optional valid input component, can be null
     * @param relatedComponent optional related component, can be null
     */
    public ValidationResult(JComponent component, JComponent relatedComponent) {
        // Only a warning is logged; a component without a name is still accepted.
        if (component != null && Strings.isNullOrEmpty(component.getName())) {
            logger.warn("Valid input component should have a name set for validation to work properly");
        }
        this.component = component;
        this.relatedComponent = relatedComponent;
    }

    public boolean isValid() {
        // Example: a result with severity NONE and message "x" counts as neither valid, warning
        // nor error.
        return Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.NONE;
    }

    public boolean isWarning() {
        return !Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.WARNING;
    }

    public boolean isError() {
        return !Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.ERROR;
    }

    public JComponent getComponent() {
        return component;
    }

    public JComponent getRelatedComponent() {
        return relatedComponent;
    }

    public void clear() {
        // Resetting both values is what makes isValid true again.
        setMessage("");
        setSeverity(Severity.NONE);
    }

    public void warn(String message) {
        setMessage(message);
        setSeverity(Severity.WARNING);
    }

    public void error(String message) {
        setMessage(message);
        setSeverity(Severity.ERROR);
    }

    public final ReadOnlyStringProperty messageProperty() {
        // Created on first access. The setters go through this method, so the property exists
        // after any warn, error or clear.
        if (messageProperty == null) {
            messageProperty = new SimpleStringProperty(this, "message", "");
        }
        return messageProperty;
    }

    private void setMessage(String message) {
        ((SimpleStringProperty) messageProperty()).set(message);
    }

    public final String getMessage() {
        // Reading does not create the property; before any set, the message is empty.
        return messageProperty == null ? "" : messageProperty.getValue();
    }

    public final ReadOnlyObjectProperty<Severity> severityProperty() {
        if (severityProperty == null) {
            severityProperty = new SimpleObjectProperty<>(this, "severity", Severity.NONE);
        }
        return severityProperty;
    }

    private void setSeverity(Severity severity) {
        ((SimpleObjectProperty<Severity>) severityProperty()).set(severity);
    }

    public final Severity getSeverity() {
        // Likewise, this reports NONE without creating the property.
        return severityProperty == null ? Severity.NONE : severityProperty.getValue();
    }

}
