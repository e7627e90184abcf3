/*
 * Holds one validation result: a message text and a Severity, each kept in a lazily created JavaFX
 * property so that listeners such as the list built by Validations.list can observe changes. The
 * public API changes this state only through clear, warn and error, and each of these sets text
 * and severity together. An optional input component and a secondary component travel with the
 * result, and ValidationPanel recolors the secondary one by severity.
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

public class ValidationMessage {
	private static final Logger LOG = LoggerFactory.getLogger(ValidationMessage.class);
	
	private final JComponent component;

	private final JComponent secondaryComponent;

	private StringProperty messageProperty;

	private ObjectProperty<Severity> severityProperty;

	public ValidationMessage() {
		this(null,null);
	}
	
	public ValidationMessage(JComponent component, JComponent secondaryComponent) {
		// Only a non-null component without a name triggers the warning; construction still
		// succeeds.
		if(component != null && Strings.isNullOrEmpty(component.getName())) {
			LOG.warn("Valid input component should have a name set for validation to work properly");
		}
		this.component = component;
		this.secondaryComponent = secondaryComponent;
	}

	/**
	 * 
	 * @return True if it's valid, false if it isn't.
	 */
    public boolean isValid() {
    	// Needs both a null or empty message and Severity.NONE, so a message with text never
    	// counts as valid.
    	return Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.NONE;
    }

    public boolean isWarning() {
    	// A warning with an empty message does not count here, although it does count for
    	// Validations.hasWarnings.
    	return !Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.WARNING;
    }

    public boolean isError() {
    	return !Strings.isNullOrEmpty(getMessage()) && getSeverity() == Severity.ERROR;
    }

	public JComponent getComponent() {
		return component;
	}

	public JComponent getSecondaryComponent() {
		return secondaryComponent;
	}
    
    public void clear() {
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
    
    /**
     * Message property
     */
    public final ReadOnlyStringProperty messageProperty() {
        // The property is created on first request. getMessage and getSeverity return defaults
        // without creating their properties, so an untouched message allocates neither.
        if (messageProperty == null) {
            messageProperty = new SimpleStringProperty(this, "message", ""); 
        }
        return messageProperty;
    }
    
    /**
     * The cast holds because messageProperty only ever stores a SimpleStringProperty. Calling it
     * also creates the property if it does not exist yet.
     */
    private void setMessage(String message) {
        ((SimpleStringProperty)messageProperty()).set(message); 
    }
    
    /**
     * @return a current message
     */
    public final String getMessage() {
    	return messageProperty == null ? "" : messageProperty.getValue(); 
    }	


    public final ReadOnlyObjectProperty<Severity> severityProperty() {
        if (severityProperty == null) {
            severityProperty = new SimpleObjectProperty<Severity>(this, "severity", Severity.NONE);
        }
        return severityProperty;
    }
    
    private void setSeverity(Severity severity) {
        ((SimpleObjectProperty<Severity>)severityProperty()).set(severity);
    }
    
    /**
     * @return a current severity
     */
    public final Severity getSeverity() {
    	return severityProperty == null ? Severity.NONE : severityProperty.getValue();
    }	
}
