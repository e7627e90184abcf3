/*
 * Opens a dialog for editing the metadata of all items selected in the view at once. The selection
 * is converted with ViewUtils.toSelection and passed, with the metadata store and index writer, to
 * MultipleEditDialog. Any exception while building or showing the dialog is reported through an
 * error dialog.
 */
package de.lanteno.mediatool.browser.actions;

import de.lanteno.swing2.SelectionModel;
import de.lanteno.swing2.Sequence;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.actions.SelectionBoundAction;
import de.lanteno.mediatool.filter.MultipleEditDialog;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.mediatool.filter.ViewUtils;
import de.lanteno.swing.EventWindows;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.inject.Inject;

public class EditMultipleAction extends SelectionBoundAction<ViewItem>
{
    private final DescriptiveMetadataStore store;
    private final IndexControl writer;

    @Inject
    public EditMultipleAction(final SelectionModel<ViewItem> selectionProvider,
            final SwingApplication app,
            final DescriptiveMetadataStore store,
            final IndexControl writer)
    {
        super(Resources.getText("Browser.Actions.EditMultiple"), selectionProvider, app);
        this.store = store;
        this.writer = writer;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Window window = EventWindows.getWindow(e);
        // Read once when the action fires and handed to the dialog through ViewUtils.toSelection.
        final Sequence<ViewItem> selection = model.selection();
        try
        {
            new MultipleEditDialog(window, selectionProvider, ViewUtils.toSelection(selection), writer, store).showDialog();
        }
        catch (final Exception ex)
        {
            // Exceptions thrown while the dialog is built and analyzes the items end here; no item
            // is changed by this action itself.
            ErrorDialogs.showError(selectionProvider, window, "Error analyzing items", ex);
        }
    }

}
