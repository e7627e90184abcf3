/*
 * Shows server validation errors on the matching form field. showValidationErrors uses only the
 * first error and looks for the field whose component name equals the error's path.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.app.license.License;
import de.lanteno.app.prefs.PreferenceStore;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationResult;
import de.lanteno.mediatool.validation.Validations;

import java.util.function.Supplier;

import javafx.collections.ObservableList;

abstract class ValidatingFormState<C extends LicenseDialog3<C>> extends FormState<C> {

	/**
	 * The default field will display errors for fields with unknown names
	 */
	final ValidationResult defaultField = new ValidationResult();
	final ObservableList<ValidationResult> fields = Validations.observableResults();

	ValidatingFormState(String simpleName, String title, Supplier<License> licenseSupplier, PreferenceStore preferenceStore) {
		super(simpleName, title, licenseSupplier, preferenceStore);
	}

	void showValidationErrors(ValidResponse response) {
		if (response != null && !response.isSuccess()) {
			if (response.getValidationErrors() != null && response.getValidationErrors().size() > 0) {
				ValidationError validationError = response.getValidationErrors().get(0);

				// find the field that the error occurred for
				ValidationResult target = fields.stream() //
						.filter(vr -> {
							// A field without a component or name matches only an error that has a
							// null path.
							if (vr.getComponent() != null && vr.getComponent().getName() != null) {
								return vr.getComponent().getName().equals(validationError.getPath());
							} else {
								return validationError.getPath() == null;
							}
						}) //
						.findFirst() //
						.orElse(defaultField);

				// some errors need to be turned into client messages
				String message = validationError.getMessage();
				// These four statuses replace the server's message with a localized text whose key
				// ends in the status name; other statuses keep the server message.
				switch (response.getErrorStatus()) {
				case ACTIVATION_EMAIL_MISMATCH:
				case LICENSE_EXPIRED:
				case LICENSE_INVALID:
				case LICENSE_INVALID_FOR_VERSION:
					message = Resources.getText("LicenseDialog.LicenseActivationErrorStatus." + response.getErrorStatus().name());
					break;
				default:
				}

				// display the error
				target.error(message);
				// Focus moves to the failing component when there is one, so the user can correct
				// it directly.
				if (target.getComponent() != null) {
					target.getComponent().requestFocusInWindow();
				}

			} else {
				defaultField.error("There was an error, please try again");
			}
		}
	}
}
