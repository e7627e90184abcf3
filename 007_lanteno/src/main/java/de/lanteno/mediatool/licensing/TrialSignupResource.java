/*
 * Holds the outcome of a trial signup as a REST payload: a success flag, whether a trial already
 * exists, a license key, and a growing list of validation errors.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.http.RestResource;

import java.util.ArrayList;
import java.util.List;

@RestResource
public class TrialSignupResource {

    /**
     * Created once and never replaced; getValidationErrors hands out this same list, so callers
     * adding to it change this object, and addValidationError appends in call order with
     * duplicates kept.
     */
    private final List<ValidationError> validationErrors = new ArrayList<>();

    private boolean success;

    private boolean hasExistingTrial;

    private String licenseKey;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getHasExistingTrial() {
        return hasExistingTrial;
    }

    public void setHasExistingTrial(boolean hasExistingTrial) {
        this.hasExistingTrial = hasExistingTrial;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }

    public void addValidationError(ValidationError e) {
        this.validationErrors.add(e);
    }

    @Override
    public String toString() {
        // Leaves the license key out, listing only the errors and the two flags.
        return "TrialSignupResource{" +
                "validationErrors=" + validationErrors +
                ", success=" + success +
                ", hasExistingTrial=" + hasExistingTrial +
                '}';
    }

}
