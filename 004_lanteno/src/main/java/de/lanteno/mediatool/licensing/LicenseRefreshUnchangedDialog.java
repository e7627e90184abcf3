package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.DialogTransitions;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.Widgets.LinkComponents;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.statemachine.StateMachine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shown when a license refresh returned no change. NEXT goes to onConfirm, the secondary
 * transition to onRetry, and the left button to serial-number entry.
 */
class LicenseRefreshUnchangedDialog<C extends LicenseDialog<C>> extends DefaultState<C> {

	static String NAME = LicenseRefreshUnchangedDialog.class.getSimpleName();
	private LicenseKeyResponse response;

	LicenseRefreshUnchangedDialog(@Nonnull String onConfirm, @Nonnull String onRetry, @Nonnull String title) {
		super(NAME, title);
		addTransition(DialogTransitions.NEXT, onConfirm);
		addTransition(LicenseDialog.secondaryButtonTransition, onRetry);
		addTransition(LicenseDialog.leftButtonTransition, SerialNumberState.STATE_NAME);
	}

	@Override
	public void initDialog(@Nonnull StateMachine<C> holder, @Nullable State<C> previousState) {
		LicenseDialog licenseDialog = holder.getComponent();
		licenseDialog.setBusy(false);
		licenseDialog.showInfoWithButtons(Resources.getString("LicenseDialog.Buttons.TryAgain"));
		licenseDialog.hideInfoAndNextButton();
		licenseDialog.showNextButton(Resources.getString("Actions.Cancel"));
		licenseDialog.showBackButton(Resources.formatText("Actions.Ellipsify", Resources.getString("LicenseDialog.Buttons.RegisterNew")));
		licenseDialog.hideSecondaryButtonFully();

		// The response is taken only from a LicenseResponseHolder; after any other previous state
		// the field keeps its earlier value.
		if(previousState instanceof LicenseResponseHolder) {
			this.response = ((LicenseResponseHolder)previousState).getResponse();
		}
	}

	@Override
	public boolean buildPanel(@Nonnull StateMachine<C> holder) {
		LicenseDialog licenseDialog = holder.getComponent();
		// A null or empty serial number selects the text variant without a serial.
		LinkComponents.addDescription(licenseDialog.getContentPanel(), Resources.getString("LicenseDialog.LicenseRefreshUnchanged.Headline"),
				Strings.isNullOrEmpty(response.getSerialNumber()) ?
						Resources.getString("LicenseDialog.LicenseRefreshUnchanged.TextNoSerial") :
						Resources.formatText("LicenseDialog.LicenseRefreshUnchanged.Text", response.getSerialNumber())
		);
		return true;
	}
}
