/*
 * Dialog whose whole content pane shows the job service's monitor component. Owner, title,
 * modality and buttons go straight to StandardDialog.
 */
package de.lanteno.mediatool;

import de.lanteno.mediatool.debug.console.ConsoleResult;
import de.lanteno.swing.dialog.DialogButton;
import de.lanteno.swing.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

class SecondaryDialog extends StandardDialog<ConsoleResult> {

    final MediaTool tool;

    SecondaryDialog(MediaTool mainTool, Window owner, String title, Dialog.ModalityType modalityType, DialogButton... buttons) {
            super(owner, title, modalityType, buttons);
            tool = mainTool;
    }

    @Override
    protected void layoutContent(Container contentPane) {

        contentPane.setLayout(new BorderLayout(0, 0));
        // A Swing component has only one parent, so adding the monitor here removes it from any
        // container that held it before.
        contentPane.add(tool.jobService.getJobMonitor().getComponent(), BorderLayout.CENTER);
    }
}
