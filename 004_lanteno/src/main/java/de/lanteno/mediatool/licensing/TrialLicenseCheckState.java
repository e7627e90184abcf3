/*
 * Dialog state that, on entry, disables all buttons and asks the dialog to reactivate the license.
 * It passes the target key, LicenseRefreshUnchangedDialog's name and itself as the holder for the
 * reply. onValidate first checks the supplied license and logs a warning when there is none or it
 * is a trial.
 */
package de.lanteno.mediatool.licensing;

import de.lanteno.license.License;
import de.lanteno.mediatool.LicenseCategory;
import de.lanteno.statemachine.DialogState;
import de.lanteno.statemachine.StateContext;
import de.lanteno.statemachine.Transition;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialLicenseCheckState<C extends LicenseDialog<C>> extends DialogState<C> implements LicenseResponseHolder {
    
    static final String stateName = TrialLicenseCheckState.class.getSimpleName();
    
    private static final Logger log = LoggerFactory.getLogger(TrialLicenseCheckState.class);
    
    @Nonnull
    private final String targetKey;
    
    private final Supplier<License> licenseSupplier;
    
    /**
     * Null until setResponse stores the reply handed back by the dialog.
     */
    private LicenseKeyResponse response;
    
    TrialLicenseCheckState(@Nonnull String transition, Supplier<License> licenseSupplier,
                           @Nonnull String buttonTitle) {
        
        super(stateName, buttonTitle);
        
        targetKey = transition;
        this.licenseSupplier = licenseSupplier;
        
    }
    
    @Override
    public boolean onValidate(StateContext<C> c, Transition<C> transition) {

        // Returns false when a license exists and is not a trial; a missing or trial license logs
        // a warning and returns true.
        License license = licenseSupplier.get();

        if (license != null && !license.isCategory(LicenseCategory.TRIAL)) {
            return false;
        } else {
            log.warn("No active perpetual or time-limited license found, this should not happen");
            return true;
        }

    }
    
    @Override
    public void onEnter(StateContext<C> c, Transition<C> transition) {

        C licenseDialog = c.getOwner();
        licenseDialog.disableAllButtons();
        // The state passes itself as LicenseResponseHolder, so the reply reaches it through
        // setResponse below.
        licenseDialog.reactivateLicense(targetKey, LicenseRefreshUnchangedDialog.NAME, this, true);

    }
    
    @Override
    public LicenseKeyResponse getResponse() {
        return response;
    }
    
    @Override
    public void setResponse(LicenseKeyResponse response) {
        this.response = response;
    }
    
}
