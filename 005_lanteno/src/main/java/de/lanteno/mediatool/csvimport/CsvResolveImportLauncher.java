/*
 * Dialog for the CSV resolve import, injected with its owner window, context and
 * CsvResolveImportConfig, all passed unchanged to DialogBase, which supplies its behavior.
 */
package de.lanteno.mediatool.csvimport;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.importmetadata.DialogBase;

import java.awt.Window;

import javax.inject.Inject;

public class CsvResolveImportLauncher extends DialogBase {

    @Inject
    public CsvResolveImportLauncher(Window owner,
                                    SwingApplication context,
                                    CsvResolveImportConfig model) {
        super(owner, context, model);
    }
}
