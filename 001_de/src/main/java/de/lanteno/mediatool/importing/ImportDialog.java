/*
 * Binds the generic metadata import dialog to a DescriptiveMetadataImport model, so injection can
 * build it with an owner window and a session.
 */
package de.lanteno.mediatool.importing;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.importmetadata.ImportMetadataDialog;

import java.awt.Window;

import javax.inject.Inject;

public class ImportDialog extends ImportMetadataDialog
{
    @Inject
    public ImportDialog(Window owner, SwingApplication session, DescriptiveMetadataImport m)
    {
        super(owner, session, m);
    }
}
