/*
 * Static helpers that create validation messages already set to error or warning, wrap messages in
 * an observable list, and test collections for errors or warnings.
 */
package de.lanteno.mediatool.validation;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.JComponent;

public final class Validations {
    /**
     * @return an observable list of the given messages that also reports changes of their severity and message
     */
    public static ObservableList<ValidationMessage> list(ValidationMessage... o) {
    	// The extractor makes the list report an update change whenever any element's severity or
    	// message property changes. This lets ValidationPanel refresh on edits to existing
    	// messages, not only on additions and removals.
    	ObservableList<ValidationMessage> ret = FXCollections.observableArrayList(
    			(v) -> new Observable[]{v.severityProperty(),v.messageProperty()});
    	ret.addAll(o);
    	return ret;
    }
    
    public static ValidationMessage error(JComponent component, JComponent secondaryComponent, String message) {
    	ValidationMessage ret = new ValidationMessage(component, secondaryComponent);
    	ret.error(message);
    	return ret;
    }

    public static ValidationMessage warning(JComponent component, JComponent secondaryComponent, String message) {
    	ValidationMessage ret = new ValidationMessage(component, secondaryComponent);
    	ret.warn(message);
    	return ret;
    }
    
    public static boolean hasErrors(ValidationMessage... messages) {
    	return hasErrors(Arrays.asList(messages));
    }
    
    public static boolean hasErrors(Collection<ValidationMessage> messages) {
    	// Checks severity only, so an error with an empty message still counts here, unlike with
    	// ValidationMessage.isError.
    	return messages.stream().anyMatch(vm -> vm.getSeverity() == Severity.ERROR);
    }
    
    public static boolean hasWarnings(ValidationMessage... messages) {
    	return hasWarnings(Arrays.asList(messages));
    }

    public static boolean hasWarnings(Collection<ValidationMessage> messages) {
    	return messages.stream().anyMatch(vm -> vm.getSeverity() == Severity.WARNING);
    }
}
