/*
 * Swing action that hides the tool's main frame, logging which frame it closes first.
 */
package de.lanteno.mediatool;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseAction extends AbstractAction {

    final MediaTool tool;

    CloseAction(MediaTool tool) {
        this.tool = tool;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        MediaTool.logger.debug("closing {}", tool.mainFrame);
        // The frame is only made invisible, not disposed, so it can be shown again later.
        tool.mainFrame.setVisible(false);
    }
}
