/*
 * Adds one form row to the import dialog, with a check box bound to the enabled property of the
 * config's XmpOptions, so checking it turns on reading metadata from XMP during import. When the
 * config offers no XmpOptions, no panel is built and an empty Optional is returned.
 */
package de.lanteno.mediatool.importxmp;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.ImportMetadataDialog;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Insets;
import java.awt.Window;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class XmpImportDialog extends ImportMetadataDialog {

    @Inject
    public XmpImportDialog(Window owner, SwingApplication application, XmpImportConfig config) {
        super(owner, application, config);
    }

    @Override
    protected Optional<JPanel> createLastPanel() {

        ImportCallback callback = getExtraOptions();
        // A null callback or one of another type gives an empty Optional, so no panel is built.
        if (callback == null) {
            return Optional.empty();
        }
        if (!(callback instanceof XmpOptions)) {
            return Optional.empty();
        }

        final XmpOptions options = (XmpOptions)callback;

        JPanel panel = new JPanel();
        JCheckBox readMetadataFromXmp = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXML.Label.ReadMetadataFromXMP"));

        // The binding writes the check box state straight into the shared options object that the
        // config saves and the importer reads.
        Bindings2.toggleSelectedBinding(readMetadataFromXmp, options.enabledProperty());

        // Uses the same two-column layout and DPI-scaled side insets as the Final Cut XML dialog's
        // panel.
        FormBuilder.create()
                .withStyle(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .withFactory(Resources.getFactory())
                .setCompact(true)
                .inContainer(panel)
                .withInsets(new Insets(0, DpiScaler.scale(26), LayoutConstants.LARGE_GAP, DpiScaler.scale(26)))
                .addRow("ImportMetadataDialog.FCPXML.Label.XMPMetadata", readMetadataFromXmp)
                .build();

        return Optional.of(panel);
    }
}
