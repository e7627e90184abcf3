/*
 * Menu entry that unregisters every provider from the workspace registry; its title is the
 * localized ClearMenu text, and it is enabled only while at least one provider is registered.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.MenuEntryAction;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class ClearMenuAction extends MenuEntryAction {

	private final ProviderRegistry workspace;

	@Inject
	public ClearMenuAction(ProviderRegistry workspace) {
		super(Resources.getMessage("Actions.ClearMenu.Mnemonic"));
		this.workspace = workspace;
	}

	@Override
	protected String getMenuTitle() {
		return Resources.getMessage("Actions.ClearMenu.Mnemonic");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		workspace.clearAll();
	}

	@Override
	protected boolean isMenuEnabled() {
		// An empty registry disables the entry, so clearAll only runs when there is something to
		// remove.
		return workspace.registeredProviders().size() > 0;
	}
}
