/*
 * Holds the injected results list and updating flag that ValidationPanel reads and listens to; it
 * adds no logic, and initialize does nothing.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.base.Initializable;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationModel implements Initializable {

    private final static Logger logger = LoggerFactory.getLogger(ValidationModel.class.getName());

    @Inject
    private ObservableList<ValidationResult> results;

    /**
     * While true, ValidationPanel shows an updating status instead of counts.
     */
    @Inject
    private ObservableValue<Boolean> updating;

    public ValidationModel() {
    }

    @Override
    public void initialize() {
    }

    public ObservableValue<Boolean> getUpdating() {
        return updating;
    }

    public ObservableList<ValidationResult> getResults() {
        return results;
    }

}
