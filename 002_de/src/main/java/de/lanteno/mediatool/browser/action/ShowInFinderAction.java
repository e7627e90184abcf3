/*
 * Toolbar action that reveals the one selected file in the Finder and reports a missing file
 * through the error dialog.
 */
package de.lanteno.mediatool.browser.action;

import com.apple.eio.FileManager;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.AbstractSelectionAction;
import de.lanteno.swing2.Selection;
import de.lanteno.swing.SwingEvents;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;

public class ShowInFinderAction
    extends AbstractSelectionAction<RegularFile>
    implements ToolbarAction
{
    public ShowInFinderAction()
    {
        super(Resources.getString("Actions.Files.ShowInFinder"));
    }

    @Override
    public boolean isEnabled()
    {
        Selection<RegularFile> selection = this.selection.selection();
        // A null selection or any count other than one disables the action, so selecting two files
        // leaves it off.
        return selection != null && selection.size() == 1;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Takes the first entry, which is the only one whenever the action was enabled.
        RegularFile file = selection.selection().first();
        try
        {
            FileManager.revealInFinder(FileUtils.toResource(file));
        }
        catch (FileNotFoundException e1)
        {
            ErrorDialogs.showError(actionFactory, SwingEvents.findWindow(e), e1);
        }
    }
}
