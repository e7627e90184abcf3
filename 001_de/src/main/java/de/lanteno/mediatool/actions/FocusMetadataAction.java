/*
 * Selection-bound action labelled for focusing metadata, built from the injected view, selection
 * model and application. When fired, it only calls goUp on the browser view.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.filter.BrowserView;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.selection.SelectionModel;

import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class FocusMetadataAction extends SelectionBoundAction<ViewItem>
{
    private final BrowserView fileView;

    @Inject
    public FocusMetadataAction(BrowserView fileView, SelectionModel selectionModel, SwingApplication application)
    {
        super(Resources.getText("View.Actions.Focus.Metadata"), selectionModel, application);
        this.fileView = fileView;

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        fileView.goUp();
    }


}
