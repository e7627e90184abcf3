/*
 * Dialog for descriptive metadata imports, injected with its owner window, context and
 * DescriptiveMetadataImportConfig, all passed unchanged to DialogBase, which supplies its
 * behavior.
 */
package de.lanteno.mediatool.metadataimport;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.importmetadata.DialogBase;

import java.awt.Window;

import javax.inject.Inject;

public class DescriptiveMetadataImportLauncher extends DialogBase {

    @Inject
    public DescriptiveMetadataImportLauncher(Window owner,
                                             SwingApplication context,
                                             DescriptiveMetadataImportConfig model) {

        super(owner, context, model);
    }
}
