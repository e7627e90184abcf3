/*
 * Chooses the OptionDialog shown when startup fails, based on the exception type. A
 * FailureException gets the index-locked dialog, a MediaToolException gets the locked-at-runtime
 * dialog with a choice to use this instance, and any other error gets the corrupted-index or
 * general-error dialog. The CleanupAction values attached to the pressed button become the
 * dialog's result.
 */
package de.lanteno.mediatool;

import de.lanteno.solr.SolrStartupMode;
import de.lanteno.swing.Size;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;

import javax.swing.Icon;

public class StartupErrorDialogs {
	/**
	 * Both icons are loaded once when the class initializes and shared by every dialog; locked
	 * cases use orange and the general error uses red.
	 */
	private static final Icon solrLockedIcon = SwingResources.getIcon(
            IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.XX_LARGE, ThemeConstants.ORANGE);
	private static final Icon indexErrorIcon = SwingResources.getIcon(
            IconName.EXCLAMATION_TRIANGLE.onHoverStart(), Size.XX_LARGE, ThemeConstants.RED);
    
    public static OptionDialog createErrorDialog(Throwable error) {
    	// This check comes first, so a FailureException never reaches the MediaToolException
    	// branch.
    	if (error instanceof FailureException) {
    		FailureException fe = (FailureException) error;
    		OptionDialogBuilder builder = 
    				new OptionDialogBuilder()
    				.setTitle(Resources.getText("StartupErrorDialog.SolrLocked.Title"))
    				.setHeadline(Resources.getText("StartupErrorDialog.SolrLocked.Headline"))
    				.setMessage(Resources.getText("StartupErrorDialog.SolrLocked.Message"))
    				.setIcon(solrLockedIcon);
    		
    		// Only SIMPLE startup mode attaches REMOVE_INDEX_LOCK to Quit; in any other mode Quit
    		// yields an empty action array.
    		if (fe.getDetails() == SolrStartupMode.SIMPLE) {
    			builder.setOkOption(
                        Resources.getText("StartupErrorDialog.SolrLocked.Buttons.Quit"),
                        null,
    					CleanupAction.REMOVE_INDEX_LOCK);
    		} else {
    			builder.setOkOption(
                        Resources.getText("StartupErrorDialog.SolrLocked.Buttons.Quit"),
                        null);
    		}
    		
    		return builder.build();
    	} else if (error instanceof MediaToolException) {
    		// Quit yields no actions. "UseThisInstance" shows its tooltip on hover and confirms
    		// with REMOVE_INDEX_LOCK.
    		return new OptionDialogBuilder()
				.setTitle(Resources.getText("StartupErrorDialog.SolrLockedRuntime.Title"))
				.setHeadline(Resources.getText("StartupErrorDialog.SolrLockedRuntime.Headline"))
				.setMessage(Resources.getText("StartupErrorDialog.SolrLockedRuntime.Message"))
				.setIcon(solrLockedIcon)
				.setOkOption(
                        Resources.getText("StartupErrorDialog.SolrLockedRuntime.Buttons.Quit"),
                        null)
				.setCancelOption(
                        Resources.getText("StartupErrorDialog.SolrLockedRuntime.Buttons.UseThisInstance"),
                        Resources.getText("StartupErrorDialog.SolrLockedRuntime.ButtonBarMessage"),
    					CleanupAction.REMOVE_INDEX_LOCK)
    			.build();
    	}
    	
    	// The fallback: cancel clears caches and removes the index, in that order, while Quit
    	// yields no actions.
    	return new OptionDialogBuilder()
				.setTitle(Resources.getText("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Title"))
				.setHeadline(Resources.getText("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Headline"))
				.setMessage(Resources.getText("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Message"))
				.setIcon(indexErrorIcon)
				.setCancelOption(
                        Resources.getText("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Buttons.ClearCachesAndQuit"),
                        null,
						CleanupAction.CLEAR_CACHES,
						CleanupAction.REMOVE_INDEX)
    			.setOkOption(
                        Resources.getText("StartupErrorDialog.SolrIndexCorruptedOrGeneralError.Buttons.Quit"),
                        null)
    			.build();
    }
}
