/*
 * Builds the import dialog's extra panel for Final Cut XML: three form rows holding check boxes
 * for subclips, tags and rating, plus a star-rating drop-down. Each control is bound to a property
 * of the FcpXmlOptions held by the config. Because of these bindings, the user's choices land
 * straight in the shared options object that the config saves and the importer reads, and the
 * panel itself keeps no state.
 */
package de.lanteno.mediatool.importfcpxml;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.metadata.Rating;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.importmetadata.ImportCallback;
import de.lanteno.mediatool.importmetadata.ImportMetadataDialog;
import de.lanteno.swing.Bindings2;
import de.lanteno.swing.ComboBoxSupport;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SelectableListModel;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.form.FormBuilder;
import de.lanteno.swing.form.LayoutStyle;

import java.awt.Insets;
import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;

import javax.inject.Inject;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class FcpXmlImportDialog extends ImportMetadataDialog {

    @Inject
    public FcpXmlImportDialog(Window owner, SwingApplication application, FcpXmlImportConfig config) {
        super(owner, application, config);
    }

    @Override
    protected Optional<JPanel> createLastPanel() {

        ImportCallback callback = getExtraOptions();
        // No panel is built when the config supplies no extra options or options of another type;
        // the caller gets an empty Optional.
        if (callback == null) {
            return Optional.empty();
        }
        if (!(callback instanceof FcpXmlOptions)) {
            return Optional.empty();
        }

        final FcpXmlOptions options = (FcpXmlOptions)callback;

        JPanel panel = new JPanel();
        JCheckBox subclipRangedKeywords = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXXML.Label.SubclipsRangeKeywords"));
        // Each check box is bound to one flag, so toggling it changes the options object right
        // away, with no separate apply step.
        Bindings2.toggleSelectedBinding(subclipRangedKeywords, options.subclipsRangedKeywordsProperty());
        JCheckBox subclipRangedFavorites = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXXML.Label.SubclipsRangeFavorites"));
        Bindings2.toggleSelectedBinding(subclipRangedFavorites, options.subclipsRangedFavoritesProperty());
        JCheckBox tagsFullKeywords = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXXML.Label.TagsFullKeywords"));

        Bindings2.toggleSelectedBinding(tagsFullKeywords, options.tagsFullClipKeywordsProperty());

        JCheckBox tagsRangedKeywords = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXXML.Label.TagsRangeKeywords"));
        Bindings2.toggleSelectedBinding(tagsRangedKeywords, options.tagsRangedKeywordsProperty());

        JCheckBox ratingFullFavorites = new JCheckBox(Resources.getText("ImportMetadataDialog.FCPXXML.Label.RatingFullFavorites"));
        Bindings2.toggleSelectedBinding(ratingFullFavorites, options.ratingFullClipFavoritesProperty());

        // Only ratings with more than zero stars are offered, sorted in their natural order.
        JComboBox<Rating> ratingDropdown = new JComboBox<>(new SelectableListModel<>(Arrays.stream(Rating.values())
                // do not add special rating options
                .filter(r -> r.getStars() > 0)
                .sorted()
                .toArray(size -> new Rating[size])));
        // The label shown is the rating's symbol; a null selection shows as an empty string.
        ComboBoxSupport.setLabelFunction(ratingDropdown, rating -> rating != null ? rating.getSymbol() : "");
        Bindings2.comboSelectionBinding(ratingDropdown, options.ratingProperty());
        // The drop-down is enabled only while the full-clip favorites box is checked, since the
        // chosen rating is applied only in that case.
        Bindings2.componentEnabledBinding(ratingDropdown, options.ratingFullClipFavoritesProperty());

        // Lays the controls out in two columns with side insets scaled for the screen's DPI. The
        // rating row gets its check box and drop-down through suppliers.
        FormBuilder.create()
                .withStyle(LayoutStyle.REGULAR_2_COLUMN_LAYOUT_WITH_SHORT_LABELS)
                .withFactory(Resources.getFactory())
                .setCompact(true)
                .inContainer(panel)
                .withInsets(new Insets(0, DpiScaler.scale(26), LayoutConstants.LARGE_GAP, DpiScaler.scale(26)))
                .addRow("ImportMetadataDialog.FCPXXML.Label.Subclips", subclipRangedKeywords, subclipRangedFavorites)
                .addRow("ImportMetadataDialog.FCPXXML.Label.Tags", tagsFullKeywords, tagsRangedKeywords)
                .addSuppliedRow("ImportMetadataDialog.FCPXXML.Label.Rating", () -> ratingFullFavorites, () -> ratingDropdown)
                .build();

        return Optional.of(panel);
    }
}
