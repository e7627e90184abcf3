/*
 * Builds the option panel for the FCPX XML import: five checkboxes and a rating combo box, each
 * bound to a property of the FcpxXmlOptions the base dialog returns. The controls are grouped into
 * subclip, tag and rating sections. The panel is only built when the options are FcpxXmlOptions.
 * FcpxXmlSettings supplies that object and saves it back, and FcpxXmlImporter.applyOptions reads
 * the same flags to decide what becomes a subclip record, an item id or a rating.
 */
package de.lanteno.mediatool.fcpx;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.importmetadata.DialogBase;
import de.lanteno.mediatool.importmetadata.ImportOptions;
import de.lanteno.swing.ArrayComboBoxModel;
import de.lanteno.swing.ComboBoxes;
import de.lanteno.swing.Sizes;
import de.lanteno.swing.SwingBindings;
import de.lanteno.swing.layout.LayoutBuilder;
import de.lanteno.swing.g.LayoutType;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class FcpxXmlDialog extends DialogBase
{
    @Inject
    public FcpxXmlDialog(Window parent, SwingApplication application, FcpxXmlSettings model)
    {
        super(parent, application, model);
    }

    @Override
    protected Optional<JPanel> createPanel()
    {
        ImportOptions options = getOptions();
        // Null options, or options of another type, give an empty Optional and no panel.
        if (options == null)
        {
            return Optional.empty();
        }
        if (!(options instanceof FcpxXmlOptions))
        {
            return Optional.empty();
        }
        FcpxXmlOptions fcpxmlOptions = (FcpxXmlOptions) options;

        JPanel panel = new JPanel();
        // Subclip section: when these boxes are ticked, partial keyword and favorite ranges become
        // subclip context records on import.
        JCheckBox readSubclipKeywords = new JCheckBox(
                Resources.getText("ImportMetadataDialog.FCPXXML.Label.SubclipsRangeKeywords"));
        SwingBindings.bind(readSubclipKeywords, (Property) fcpxmlOptions.subclipsRangedKeywordsProperty());
        JCheckBox readSubclipFavorites = new JCheckBox(
                Resources.getText("ImportMetadataDialog.FCPXXML.Label.SubclipsRangeFavorites"));
        SwingBindings.bind(readSubclipFavorites, (Property) fcpxmlOptions.subclipsRangedFavoritesProperty());

        // Tags section: when ticked, keywords that cover the whole clip, or only part of it,
        // become item ids on import.
        JCheckBox readTagsFullClipKeywords = new JCheckBox(
                Resources.getText("ImportMetadataDialog.FCPXXML.Label.TagsFullKeywords"));
        SwingBindings.bind(readTagsFullClipKeywords, (Property) fcpxmlOptions.tagsFullClipKeywordsProperty());
        JCheckBox readTagsRangedKeywords = new JCheckBox(
                Resources.getText("ImportMetadataDialog.FCPXXML.Label.TagsRangeKeywords"));
        SwingBindings.bind(readTagsRangedKeywords, (Property) fcpxmlOptions.tagsRangedKeywordsProperty());

        // Rating section: when ticked, a favorite covering the whole clip sets the record's rating
        // to the value chosen in the combo box.
        JCheckBox readRatingFullClipFavorites = new JCheckBox(
                Resources.getText("ImportMetadataDialog.FCPXXML.Label.RatingFullFavorites"));
        SwingBindings.bind(readRatingFullClipFavorites, (Property) fcpxmlOptions.ratingFullClipFavoritesProperty());
        // Only ratings with at least one star are offered, in the enum's declaration order, so the
        // combo box has no entry without stars.
        JComboBox<Rating> ratingField = new JComboBox<>(new ArrayComboBoxModel<>(Arrays.stream(Rating.values())
                .filter(r -> r.getStars() > 0)
                .sorted()
                .toArray(Rating[]::new)));
        // A null selection renders as an empty label instead of calling label() on null.
        ComboBoxes.setLabelProvider(ratingField, r -> r != null ? r.label() : "");
        SwingBindings.bind(ratingField, fcpxmlOptions.ratingProperty());
        // A second binding ties the combo box component to the full-clip favorites flag. The
        // importer applies the chosen rating only when that flag is set.
        SwingBindings.bind((JComponent) ratingField, (ObservableValue) fcpxmlOptions.ratingFullClipFavoritesProperty());

        // Insets match the FCP 7 panel: zero at the top, 26 scaled by DpiScaler at the sides, and
        // the section gap at the bottom. The rating section is given suppliers for its two
        // components.
        LayoutBuilder.create()
                .layout(LayoutType.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .bundle(Resources.getFactory())
                .withSpacing(true)
                .into((Container) panel)
                .insets(new Insets(0, DpiScaler.scale(26), Sizes.SECTION_GAP, DpiScaler.scale(26)))
                .section("ImportMetadataDialog.FCPXXML.Label.Subclips", readSubclipKeywords, readSubclipFavorites)
                .section("ImportMetadataDialog.FCPXXML.Label.Tags", readTagsFullClipKeywords, readTagsRangedKeywords)
                .section("ImportMetadataDialog.FCPXXML.Label.Rating", () -> readRatingFullClipFavorites,
                        () -> ratingField)
                .build();
        
        return Optional.of(panel);
    }

}
