/*
 * Each time the window gains focus, copies the browse view's current selection into the tool's
 * browser registry. Losing focus does nothing, so the registry keeps the last selection it was
 * given.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.browse.BrowseView;
import de.lanteno.mediatool.browse.BrowserPanel;
import de.lanteno.mediatool.browse.ViewItem;
import de.lanteno.swing2.ListSelection;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

class FocusSyncListener implements WindowFocusListener {

    final MediaTool tool;

    FocusSyncListener(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
        BrowserPanel browserPanel = tool.getPanel(BrowseView.class).getBrowser();
        // Without a browser panel, an empty ListSelection is set rather than null.
        tool.browserRegistry.setSelection(browserPanel == null ? new ListSelection<ViewItem>() : browserPanel.selection());
    }

}
