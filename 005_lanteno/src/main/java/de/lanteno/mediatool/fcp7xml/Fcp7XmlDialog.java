/*
 * Builds the option panel for the FCP 7 XML import dialog: one checkbox bound to the read-from-XMP
 * flag, laid out in a single labelled section. The base dialog supplies the options object, and
 * the panel only appears when that object is an XmpMetadataOptions, which is what Fcp7XmlSettings
 * returns as its custom settings.
 */
package de.lanteno.mediatool.fcp7xml;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.importmetadata.DialogBase;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.swing.Sizes;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.layout.LayoutBuilder;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;
import java.util.Optional;

import javafx.beans.property.Property;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class Fcp7XmlDialog extends DialogBase
{
    @Inject
    public Fcp7XmlDialog(Window parent, SwingApplication application, Fcp7XmlSettings model)
    {
        super(parent, application, model);
    }

    @Override
    protected Optional<JPanel> createPanel()
    {
        ImportOptions options = getOptions();
        // With null options, or options of another type, there is nothing to bind, so the base
        // dialog gets an empty Optional and shows no panel.
        if (options == null)
        {
            return Optional.empty();
        }
        if (!(options instanceof XmpMetadataOptions))
        {
            return Optional.empty();
        }
        XmpMetadataOptions fcpxmlOptions = (XmpMetadataOptions) options;

        JPanel panel = new JPanel();
        JCheckBox readMetadataFromXMP = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXML.Label.ReadMetadataFromXMP"));
        // The checkbox is bound to the shared options property, which Fcp7XmlSettings loads from
        // and saves to preferences and Fcp7XmlImporter.applyOptions reads. The raw Property cast
        // drops the Boolean type argument for the binding helper.
        SwingBindings.bind(readMetadataFromXMP, (Property) fcpxmlOptions.readFromXmpProperty());

        // Top inset is zero, left and right are 26 scaled by DpiScaler, and bottom is the standard
        // section gap.
        LayoutBuilder.create()
                .layout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .bundle(Resources.getFactory())
                .withSpacing(true)
                .into((Container) panel)
                .insets(new Insets(0, DpiScaler.scale(26), Sizes.SECTION_GAP, DpiScaler.scale(26)))
                .section("ImportMetadataDialog.FCPXML.Label.XMPMetadata", new JCheckBox[] { readMetadataFromXMP })
                .build();

        return Optional.of(panel);
    }

}
