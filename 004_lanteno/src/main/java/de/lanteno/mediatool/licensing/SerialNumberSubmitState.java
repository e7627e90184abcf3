/*
 * Dialog state that sends the serial number or trial code entered in the preceding state to the
 * license-type service and picks the next state from the reply. onEnter copies the form data from
 * the previous state, disables the buttons, builds an activation request and posts it
 * asynchronously; the callback stores the reply and then transitions. Successful time-limited or
 * perpetual keys go to registration, and other types go to anonymous or trial signup when
 * allowTrial is set. Error replies go to verification, to the activation-limit state or back to
 * the entry state, and failed calls go to the no-connection or license-error state. Later states
 * read the reply and form data through getResponse and getFormData.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Preconditions;

import de.lanteno.mediatool.ServiceUrls;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.http.RestClient;
import de.lanteno.media.components.http.RestRequest;
import de.lanteno.swing.async.AsyncTasks;

class SerialNumberSubmitState<C extends LicenseDialog<C>>
        extends DefaultState<C> implements HasSerialNumberFormData
{

    static final String NAME = SerialNumberSubmitState.class.getSimpleName();

    private static final Logger LOG = LoggerFactory.getLogger(SerialNumberSubmitState.class);

    @Nonnull
    private final SwingApplication licenseService;
    private final boolean allowTrial;
    /**
     * Null until the async reply arrives; it is set before any transition so the state entered
     * next can read it.
     */
    private LicenseTypeResponse response;
    private DialogState formData;

    SerialNumberSubmitState(@Nonnull SwingApplication licenseService,
                            boolean allowTrial)
    {
        super(NAME);
        this.licenseService = licenseService;
        this.allowTrial = allowTrial;
    }

    @Override
    public void onEnter(StateMachine<C> context, State<C> previousState)
    {
        // Entering from a state without form data throws IllegalArgumentException before any
        // request is sent.
        Preconditions.checkArgument(previousState instanceof HasSerialNumberFormData,
                "Previous state must be HasSerialNumberFormData");
        C dialog = context.getComponent();
        dialog.showDisabledButtons();
        formData = ((HasSerialNumberFormData) previousState).getFormData();
        // The request combines the window, the dialog's hardware id and machine model, and the key
        // copied from the previous state.
        LicenseActivationRequest licenseActivationRequest = dialog
                .createActivationRequest(licenseService.createWindow(), context.getComponent().getHardwareId(),
                        context.getComponent().getMachineModel(), formData.getKey(), false);
        AsyncTasks.run(
                RestRequest
                        .post(ServiceUrls.getInstance().licenseTypeUrl(), LicenseTypeResponse.class)
                        .build(licenseActivationRequest))
                .thenAccept(result -> {
                    final LicenseTypeResponse response = result.requireValue();
                    this.response = response;
                    if (response.isSuccess())
                    {
                        LOG.debug("License type check successful {}", response);
                        dialog.trackEvent("License Activation Started", "Welcome Dialog", "Entered serial number or trial code");
                        String stateName;
                        // Only TIME_LIMITED and PERPETUAL lead to registration; every other type,
                        // trial codes included, takes the default branch.
                        switch (response.getLicenseType())
                        {
                            case TIME_LIMITED:
                            case PERPETUAL:
                                stateName = RegistrationFormState.stateName;
                                break;
                            default:
                                if (allowTrial)
                                {
                                    // Only Boolean.TRUE selects the anonymous demo signup; false
                                    // or null selects the trial signup form.
                                    stateName = response.getAllowAnonymous() == Boolean.TRUE
                                            ? AnonymousDemoCodeSignupState.stateId : TrialSignupFormState.stateName;
                                }
                                else
                                {
                                    // When trials are not allowed, a trial-type key sends the user
                                    // back to the state where it was entered.
                                    stateName = previousState.getName();
                                }
                                break;
                        }
                        LOG.debug("Forwarding to  {}", response);
                        dialog.showDisabledButtons();
                        context.transitionTo(stateName);
                    }
                    else
                    {
                        if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_REQUIRES_VERIFICATION)
                        {
                            LOG.debug("License requires verification {}", response);
                            context.transitionTo(VerificationState.stateName);
                        }
                        else if (response.getErrorStatus() == LicenseActivationErrorStatus.ACTIVATION_LIMIT_REACHED)
                        {
                            LOG.debug("Activation limit reached {}", response);
                            context.transitionTo(ActivationLimitReachedState.simpleName);
                        }
                        else
                        {
                            LOG.debug("Serial number input error {}", response);
                            // Any other error status also returns to the entry state, so the key
                            // can be corrected there.
                            context.transitionTo(previousState.getName());
                        }
                    }
                })
                .exceptionally(throwable -> {
                    RestClient.logFailure(LOG, throwable);
                    // Request failures are split by isUnexpectedError: true goes to the
                    // no-connection dialog, anything else to the generic license error state.
                    if (dialog.isUnexpectedError(throwable))
                    {
                        context.transitionTo(NoConnectionDialog.TAG);
                    }
                    else
                    {
                        context.transitionTo(LicenseErrorState.simpleName);
                    }
                    // The handler must return a value of the future's type; null is enough because
                    // the outcome is the transition.
                    return null;
                });
    }

    /**
     * Null before the reply has arrived.
     */
    LicenseTypeResponse getResponse()
    {
        return response;
    }

    @Override
    public DialogState getFormData()
    {
        return formData;
    }
}
