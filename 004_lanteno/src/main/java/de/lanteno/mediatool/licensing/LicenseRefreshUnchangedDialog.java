/*
 * State reporting that a license refresh came back unchanged. It wires three transitions at
 * construction. On entry it remembers the response from a preceding LicenseResponseHolder state.
 * It builds a description that names the serial number when one is present.
 */
package de.lanteno.mediatool.licensing;

import com.google.common.base.Strings;

import de.lanteno.mediatool.AnalyticsDialog;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.util.LinkPanels;
import de.lanteno.ui.DefaultState;
import de.lanteno.ui.State;
import de.lanteno.ui.StateMachine;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class LicenseRefreshUnchangedDialog<C extends LicenseDialog<C>> extends DefaultState<C> {

	static String NAME = LicenseRefreshUnchangedDialog.class.getSimpleName();
	private LicenseKeyResponse response;

	LicenseRefreshUnchangedDialog(@Nonnull String onConfirm, @Nonnull String onRetry, @Nonnull String title) {
		super(NAME, title);
		addTransition(AnalyticsDialog.okKey, onConfirm);
		addTransition(LicenseDialog.secondaryButtonTransition, onRetry);
		// The left button always leads to serial-number registration; the other two targets come
		// from the caller, which in LicenseWillExpireDialog are ReactivationDialog.TAG and the
		// expiring summary.
		addTransition(LicenseDialog.leftButtonTransition, SerialNumberState.STATE_NAME);
	}

	@Override
	public void onEnter(@Nonnull StateMachine<C> holder, @Nullable State<C> previousState) {
		C licenseDialog = holder.getComponent();
		licenseDialog.setGlassPaneVisible(false);
		licenseDialog.showNextAndSecondary(Resources.getText("LicenseDialog.Buttons.TryAgain"));
		licenseDialog.hideSecondaryButtons();
		licenseDialog.showNextButton(Resources.getText("Actions.Cancel"));
		licenseDialog.showPreviousButton(Resources.formatText("Actions.Ellipsify", Resources.getText("LicenseDialog.Buttons.RegisterNew")));
		licenseDialog.hideSecondaryButton();

		// Any other previous state leaves response as an earlier entry stored it; needsRepaint
		// requires it to have been set at least once.
		if(previousState instanceof LicenseResponseHolder) {
			this.response = ((LicenseResponseHolder)previousState).getResponse();
		}
	}

	@Override
	public boolean needsRepaint(@Nonnull StateMachine<C> holder) {
		C licenseDialog = holder.getComponent();
		// A null or empty serial selects the text without a number; otherwise the serial is
		// formatted into the message.
		LinkPanels.addDescription(licenseDialog.prepareContent(), Resources.getText("LicenseDialog.LicenseRefreshUnchanged.Headline"),
				Strings.isNullOrEmpty(response.getSerialNumber()) ?
						Resources.getText("LicenseDialog.LicenseRefreshUnchanged.TextNoSerial") :
						Resources.formatText("LicenseDialog.LicenseRefreshUnchanged.Text", response.getSerialNumber())
		);
		return true;
	}
}
