/*
 * Switches the browse view to the detail view mode when triggered, fetching the view state from
 * the action registry.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.framework.Provided;
import de.lanteno.framework.context.ActionRegistry;
import de.lanteno.framework.context.MediaSelection;
import de.lanteno.content.RegularFile;
import de.lanteno.injection.ContextParam;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.filter.ViewMode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenAction extends AbstractAction implements OpenableAction
{
    @Provided
    private ActionRegistry controller;

    private MediaSelection<RegularFile> selection;

    public OpenAction(@ContextParam @Provided MediaSelection<RegularFile> selection)
    {
        super(Resources.getString("Browser.Actions.Open"));
        this.selection = selection;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The view state is looked up in the registry each time the action runs, so the registry
        // must hold a BrowseViewPartState by then.
        BrowseViewPartState browseViewState = controller.get(BrowseViewPartState.class);
        browseViewState.setViewMode(ViewMode.DETAIL);
    }
}
