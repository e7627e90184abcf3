/*
 * Response body carrying a license type and two optional flags from a remote service, on top of
 * the validation errors, success flag and error status inherited from ValidResponse. All three
 * fields are nullable properties, set only through the setters. toString combines them with the
 * inherited status values.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.media.components.rest.Response;

@Response
public class LicenseTypeResponse extends ValidResponse {

    /**
     * License type reported by the remote service; may be null.
     */
    private LicenseType licenseType;
    /**
     * Whether the remote service allows anonymous use; may be null.
     */
    private Boolean allowAnonymous;
    /**
     * Whether the customer is verified; may be null.
     */
    private Boolean customerVerified;

    public LicenseTypeResponse() {
        super();
    }

    /**
     * Forwards handleNullAsTrue unchanged to the ValidResponse constructor.
     */
    public LicenseTypeResponse(boolean handleNullAsTrue) {
        super(handleNullAsTrue);
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public Boolean getAllowAnonymous() {
        return allowAnonymous;
    }

    public void setAllowAnonymous(Boolean allowAnonymous) {
        this.allowAnonymous = allowAnonymous;
    }

    public Boolean getCustomerVerified() {
        return customerVerified;
    }

    public void setCustomerVerified(Boolean customerVerified) {
        this.customerVerified = customerVerified;
    }

    /**
     * Lists the inherited validation errors, success flag and error status before this class's
     * three fields; unset fields print as null.
     */
    @Override
    public String toString() {
        return "LicenseKeyResponse{" +
               "validationErrors=" + getValidationErrors() +
               ", success=" + isSuccess() +
               ", errorStatus=" + getErrorStatus() +
               ", licenseType=" + licenseType +
               ", allowAnonymous=" + allowAnonymous +
               ", customerVerified=" + customerVerified +
               '}';
    }
}
