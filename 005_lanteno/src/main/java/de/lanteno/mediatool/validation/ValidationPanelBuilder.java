/*
 * Builder that pairs ValidationModel with ValidationPanel. Its results and updating fields have
 * the same names and types as the model's injected fields, and each setter returns this for
 * chaining.
 */
package de.lanteno.mediatool.validation;

import de.lanteno.ui.ExportDialogBase;
import de.lanteno.ui.InjectedField;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public class ValidationPanelBuilder extends ExportDialogBase<ValidationModel, ValidationPanel> {

    @InjectedField
    private ObservableList<ValidationResult> results;

    @InjectedField
    private ObservableValue<Boolean> updating;

    /**
     * Package-private; callers obtain it through ValidationPanelFactory.newBuilder.
     */
    ValidationPanelBuilder() {
        super(ValidationModel.class, ValidationPanel.class);
    }

    public ObservableValue<Boolean> getUpdating() {
        return updating;
    }

    public ValidationPanelBuilder setUpdating(ObservableValue<Boolean> updating) {
        this.updating = updating;
        return this;
    }

    public ObservableList<ValidationResult> getResults() {
        return results;
    }

    public ValidationPanelBuilder setResults(ObservableList<ValidationResult> results) {
        this.results = results;
        return this;
    }

}
