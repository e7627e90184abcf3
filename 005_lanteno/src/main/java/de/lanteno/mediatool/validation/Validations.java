/*
 * Static helpers that build validation results and observable result lists, and check a group of
 * results for errors or warnings.
 */
package de.lanteno.mediatool.validation;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.swing.JComponent;

public final class Validations {

    public static ObservableList<ValidationResult> observableResults(ValidationResult... validationResults) {
        // The extractor makes the list fire update events when any result's severity or message
        // changes, not only on add or remove. These events are what let ValidationPanel refresh
        // after warn and clear.
        ObservableList<ValidationResult> results = FXCollections.observableArrayList(r -> new Observable[]{r.severityProperty(), r.messageProperty()});
        results.addAll(validationResults);
        return results;
    }

    public static ValidationResult errorResult(JComponent valid, JComponent related, String message) {
        ValidationResult result = new ValidationResult(valid, related);
        result.error(message);
        return result;
    }

    public static ValidationResult warningResult(JComponent valid, JComponent related, String message) {
        ValidationResult result = new ValidationResult(valid, related);
        result.warn(message);
        return result;
    }

    public static boolean hasErrors(ValidationResult... results) {
        return hasErrors(Arrays.asList(results));
    }

    public static boolean hasErrors(Collection<ValidationResult> results) {
        // Checks severity only, so an ERROR result with an empty message still counts.
        return results.stream().anyMatch(r -> r.getSeverity() == Severity.ERROR);
    }

    public static boolean hasWarnings(ValidationResult... results) {
        return hasWarnings(Arrays.asList(results));
    }

    public static boolean hasWarnings(Collection<ValidationResult> results) {
        return results.stream().anyMatch(r -> r.getSeverity() == Severity.WARNING);
    }

}
