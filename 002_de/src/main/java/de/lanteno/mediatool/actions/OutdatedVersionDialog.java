/*
 * Tells the user that a newer version exists and lists the release notes when there are any. The
 * text compares the fetched version with the running one from the action's versionProvider. It is
 * shown in a scrolling text area that spans the dialog.
 */
package de.lanteno.mediatool.actions;

import de.lanteno.mediatool.CheckForUpdates.VersionResource;
import de.lanteno.mediatool.Descriptor;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstraints;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.builder.DialogOption;
import de.lanteno.swing.text.TextComponents;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

class OutdatedVersionDialog extends BaseDialog<Void> {

    final VersionResource resource;
    final CheckForUpdatesMenuAction action;
    
    OutdatedVersionDialog(CheckForUpdatesMenuAction action, Window parent, String title, Dialog.ModalityType modality, DialogOption[] options, VersionResource resource) {
        
        super(parent, title, modality, options);    
        
        this.action = action;
        this.resource = resource;
    }
    
    @Override
    protected void layoutContent(Container cp) {

        cp.setLayout(new MigLayout(LayoutConstraints.dialogLayout(), LayoutConstraints.createRowConstraints(8)));
        StringBuilder builder = new StringBuilder();
        // The header names the fetched version and the running version and ends with a newline.
        builder.append(Resources.getString("CheckForUpdatesDialog.Outdated.Text",resource.getVersion(),action.versionProvider.createView())).append("\n");
        
        // Null or empty release notes leave only the header.
        if (resource.getReleaseNotes() != null && resource.getReleaseNotes().size() > 0) {
            builder.append("\n");
            
            builder.append(Resources.getString("CheckForUpdatesDialog.Outdated.ReleaseNotes")).append("\n\n");
            
            Iterator<Descriptor> iter = resource.getReleaseNotes().iterator();
            // Each note adds a line with its name, its description, a blank line, then one bullet
            // line per tag. A note 2.1 with the description Fixes and the tag Speed gives 2.1,
            // Fixes, an empty line and a bullet line for Speed.
            while (iter.hasNext()) {
                Descriptor m = iter.next();
                builder.append(m.getName()).append("\n");
                builder.append(m.getDescription()).append("\n\n");
                
                // A note without tags gets no bullet lines.
                if (m.getTags() != null) {
                    for (String tag : m.getTags()) {
                        builder.append("\u2022 ").append(tag).append("\n");
                    }
                }
            }
        }


        JTextComponent modifiedDescription = TextComponents.createTextArea(builder.toString(),0,10,true,false);
        StyleClasses.addStyleClasses(modifiedDescription, StyleClass.IS_DIALOG_ROOT_CONTENT);
        cp.add(new JScrollPane(modifiedDescription), "span, growx");
        
    }
 
    
}
