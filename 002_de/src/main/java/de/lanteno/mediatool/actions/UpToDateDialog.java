/*
 * Confirms that no newer version was found. It uses a six-row MigLayout with a single wrapped text
 * that spans the width and names the running version from the owning action's versionProvider.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstraints;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextChangeDebouncer;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import net.miginfocom.swing.MigLayout;

class UpToDateDialog extends BaseDialog<Void> {

    final CheckForUpdatesMenuAction action;
    
    /**
     * The options go to BaseDialog as given; CheckForUpdatesMenuAction passes only an OK button.
     */
    UpToDateDialog(CheckForUpdatesMenuAction action, Window parent, String title, Dialog.ModalityType modality, DialogOption...options) {
        
        super(parent, title, modality, options);    
        
        this.action = action;

    }
    
    @Override
    protected void layoutContent(Container cp) {

        cp.setLayout(new MigLayout(LayoutConstraints.dialogLayout(), LayoutConstraints.createRowConstraints(6)));

        cp.add(TextChangeDebouncer.createWrappedText(Resources.getString("CheckForUpdatesDialog.UpToDate.Text",action.versionProvider.createView()),0,3,true), "span, growx");
    }
}
