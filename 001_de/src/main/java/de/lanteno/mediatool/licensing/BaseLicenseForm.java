/*
 * Shared base for license forms: it holds an observable list of per-field validation messages plus
 * one general message, and maps a failed server response onto them. Subclasses add their field
 * messages to validatedFields. showResponseErrors then attaches the first server error to the
 * message whose component name equals the error's path, falling back to the general message.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.datastore.DataStore;
import de.lanteno.license.License;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.validation.ValidationMessage;
import de.lanteno.mediatool.validation.Validations;

import java.util.function.Supplier;

import javafx.collections.ObservableList;

abstract class BaseLicenseForm<C extends LicenseDialog<C>> extends LicenseFormFields<C> {

	final ValidationMessage generalError;

	/**
	 * Searched in insertion order, so when several entries match an error path the earliest one
	 * wins.
	 */
	final ObservableList<ValidationMessage> validatedFields = Validations.list();

	BaseLicenseForm(String gaTrackerName, String gaComponentName, Supplier<License> licenseSupplier, DataStore dataStore) {
		super(gaTrackerName, gaComponentName, licenseSupplier, dataStore);
		generalError = new ValidationMessage();
	}

	void showResponseErrors(ValidResponse response) {
		// A null or successful response changes nothing. A failed response without validation
		// errors only gets a generic text on generalError.
		if (response != null && !response.isSuccess()) {
			if (response.getValidationErrors() != null && response.getValidationErrors().size() > 0) {
				ValidationError error = response.getValidationErrors().get(0);
				// A message whose component is missing or unnamed matches only an error with a
				// null path. For example, path "email" lands on the message built around the field
				// named "email", and an unknown path lands on generalError.
				ValidationMessage validationMessage = validatedFields.stream()
						.filter(validatedField -> {
							if (validatedField.getComponent() != null && validatedField.getComponent().getName() != null) {
								return validatedField.getComponent().getName().equals(error.getPath());
							} else {
								return error.getPath() == null;
							}
						})
						.findFirst()
						.orElse(generalError);
				
				String message = error.getMessage();
				
				// getErrorStatus must not be null here, since a switch on a null enum throws
				// NullPointerException.
				switch(response.getErrorStatus()) {
					case ACTIVATION_EMAIL_MISMATCH:
					case LICENSE_EXPIRED:
					case LICENSE_INVALID:
					case LICENSE_INVALID_FOR_VERSION:
						// we want to override the message coming from the server here
						message = Resources.getString("LicenseDialog.LicenseActivationErrorStatus." + response.getErrorStatus().name());
						break;
					default:
						break;
				}
				
				validationMessage.error(message);
				
				if (validationMessage.getComponent() != null) {
					validationMessage.getComponent().requestFocusInWindow();
				}
			} else {
				generalError.error("There was an error, please try again");
			}
		}
	}
	
}
