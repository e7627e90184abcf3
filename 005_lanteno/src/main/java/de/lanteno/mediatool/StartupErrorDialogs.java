/*
 * Turns the throwable that stopped startup into a built StartupErrorDialog, choosing one of three
 * message sets by type. The checks run in order: a ContextualException gives the index-locked
 * dialog, and a SolrLockedRuntimeException gives the locked-at-runtime dialog. Anything else, null
 * included, gives the corrupted-or-general-error dialog. That dialog has a button carrying both
 * CLEAR_CACHES and REMOVE_INDEX, plus a plain Quit.
 */
package de.lanteno.mediatool;

import de.lanteno.solr.LoadMode;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;

import javax.swing.Icon;

public class StartupErrorDialogs {
	
	/**
	 * Both icons are built once when the class loads and shared by every call: amber for the two
	 * locked cases, red for the general error.
	 */
	private static final Icon lockedIcon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.getName(), IconSize.XX_LARGE, Theme.AMBER);
	private static final Icon corruptedIcon = SwingResources.getIcon(IconName.EXCLAMATION_TRIANGLE.getName(), IconSize.XX_LARGE, Theme.RED);

	public static StartupErrorDialog createStartupErrorDialog(Throwable throwable) {
		
		if (throwable instanceof ContextualException) {
			
			ContextualException contextualException = (ContextualException) throwable;
			StartupErrorDialogBuilder builder = new StartupErrorDialogBuilder()
					.setTitle(Resources.getMessage("StartupErrorDialog.SolrLocked.Title"))
					.setHeadline(Resources.getMessage("StartupErrorDialog.SolrLocked.Headline"))
					.setMessage(Resources.getMessage("StartupErrorDialog.SolrLocked.Message"))
					.setIcon(lockedIcon);
			
			// Only the SIMPLE load mode attaches REMOVE_INDEX_LOCK to Quit. Any other context,
			// null included, gives a Quit button with no StartupErrorAction.
			if (contextualException.getContext() == LoadMode.SIMPLE) {
				//quitting also removes the index lock
				builder.addButton(Resources.getMessage("StartupErrorDialog.SolrLocked.Buttons.Quit"),
						null, StartupErrorAction.REMOVE_INDEX_LOCK);
			} else {
				//only quit, the lock stays
				builder.addButton(Resources.getMessage("StartupErrorDialog.SolrLocked.Buttons.Quit"), null);
			}
			
			return builder.build();
			
		} else if (throwable instanceof SolrLockedRuntimeException) {
			// Quit carries no action here. The second button carries REMOVE_INDEX_LOCK and comes
			// with an extra localized message.
			return new StartupErrorDialogBuilder()
					.setTitle(Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.Title"))
					.setHeadline(Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.Headline"))
					.setMessage(Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.Message"))
					.setIcon(lockedIcon)
					.addButton(Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.Buttons.Quit"), null)
					.addButtonWithMessage(
							Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.Buttons.UseThisInstance"),
							Resources.getMessage("StartupErrorDialog.SolrLockedRuntime.ButtonBarMessage"),
							StartupErrorAction.REMOVE_INDEX_LOCK
					).build();
			
		} else {
			// default case = index corrupted or unknown problems
			return new StartupErrorDialogBuilder()
					.setTitle(Resources.getMessage("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Title"))
					.setHeadline(Resources.getMessage("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Headline"))
					.setMessage(Resources.getMessage("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Message"))
					.setIcon(corruptedIcon)
					.addButtonWithMessage(
							Resources.getMessage("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Buttons.ClearCachesAndQuit"),
							null, StartupErrorAction.CLEAR_CACHES, StartupErrorAction.REMOVE_INDEX
					)
					.addButton(Resources.getMessage("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Buttons.Quit"), null)
					.build();
		}
	}

}
