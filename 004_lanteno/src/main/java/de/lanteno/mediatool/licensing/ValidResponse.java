/*
 * Holds the fields shared by server validation responses: a success flag, an error status and a
 * list of field errors. BaseFormState.showValidationErrors reads all three.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for validation responses from server.
 */
@RestResource
public abstract class ValidResponse {

    /**
     * Starts empty and is never replaced; the getter returns this same list.
     */
    private final List<ValidationError> validationErrors = new ArrayList<>();
    private boolean success;
    private LicenseActivationErrorStatus errorStatus;

    /**
     * Leaves success false and errorStatus null.
     */
    public ValidResponse() {
    }

    public ValidResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public LicenseActivationErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(LicenseActivationErrorStatus errorStatus) {
        this.errorStatus = errorStatus;
    }

    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }

    public void addValidationError(ValidationError e) {
        validationErrors.add(e);
    }
}
