/*
 * Pushes the browse panel's current selection into the command registry whenever the main window
 * gains focus; losing focus does nothing.
 */
package de.lanteno.mediatool;

import de.lanteno.app.desktop.EmptySelection;
import de.lanteno.mediatool.browse.BrowsePanel;
import de.lanteno.mediatool.browse.LibraryModel;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class WindowFocusSelectionSync implements WindowFocusListener {
    final MediaTool tool;

    WindowFocusSelectionSync(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        // Gibt die aktuelle Selection bei Fokuserhalt weiter.
        BrowsePanel browsePanel = tool.getModel(LibraryModel.class).getBrowsePanel();
        // With no browse panel, an EmptySelection is sent so the registry receives a selection
        // object rather than null.
        tool.commandRegistry.updateSelection(browsePanel == null ? new EmptySelection() : browsePanel.selection());
    }
}
