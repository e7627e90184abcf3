/*
 * Gives license form states a shared list of field validators and a way to show a server's
 * validation response on them. Subclasses fill validationFields and call showValidationErrors with
 * a ValidResponse.
 */
package de.lanteno.mediatool.licensing;

import static de.lanteno.mediatool.Resources.getString;

import de.lanteno.license.License;
import de.lanteno.datastore.DataStore;
import de.lanteno.mediatool.validation.FieldValidator;
import de.lanteno.mediatool.validation.ValidationGroups;

import java.util.function.Supplier;

import javafx.collections.ObservableList;

/**
 * Convenience methods for form states.
 */
abstract class BaseFormState<C extends LicenseDialog<C>> extends FormState<C> {

    /**
     * Fallback for errors that match no field and for the generic message. RegistrationFormState
     * adds it last to validationFields, so findFirst tries the named fields first.
     */
    final FieldValidator errorField;
    final ObservableList<FieldValidator> validationFields = ValidationGroups.create();

    BaseFormState(String name, String password,
                  final Supplier<License> licenseStateSupplier,
                  final DataStore applicationStore) {
        super(name, password, licenseStateSupplier, applicationStore);

        errorField = new FieldValidator();
    }

    /**
     * Does nothing for null or successful responses. Only the first validation error is shown. It
     * goes to the validator whose component name equals the error path, or to errorField when none
     * matches. For example, the path "email" selects the validator on the field named "email".
     */
    void showValidationErrors(ValidResponse response) {
        if (response != null && !response.isSuccess()) {
            if (response.getValidationErrors() != null && response.getValidationErrors().size() > 0) {
                final ValidationError error = response.getValidationErrors().get(0);
                final FieldValidator field = validationFields.stream()
                        .filter(v -> {
                            // A validator without a named component matches only an error that has
                            // no path.
                            if (v.getComponent() != null && v.getComponent().getName() != null) {
                                return v.getComponent().getName().equals(error.getPath());
                            }
                            return error.getPath() == null;
                        }).findFirst().orElse(errorField);

                String text = error.getMessage();
                // For these four statuses the server message is replaced by a localized text keyed
                // by the enum name; for example, LICENSE_EXPIRED reads
                // "LicenseDialog.LicenseActivationErrorStatus.LICENSE_EXPIRED". Other statuses
                // keep the server's message.
                switch (response.getErrorStatus()) {
                    case LICENSE_EXPIRED:
                    case ACTIVATION_EMAIL_MISMATCH:
                    case LICENSE_INVALID:
                    case LICENSE_INVALID_FOR_VERSION:
                        text = getString("LicenseDialog.LicenseActivationErrorStatus." + response.getErrorStatus().name());
                        break;
                }
                field.showWarning(text);
                if (field.getComponent() != null) {
                    field.getComponent().requestFocusInWindow();
                }
            } else {
                // no validation errors given, show a generic error
                errorField.showWarning("There was an error, please try again");
            }
        }
    }
}
