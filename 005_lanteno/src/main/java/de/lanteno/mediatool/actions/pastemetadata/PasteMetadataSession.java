/*
 * Holds the inputs of the paste-metadata dialog and shows it through ExportDialogBase with
 * PasteMetadataPanel and PasteMetadataPresenter. As PasteMetadataAction does, the caller fills the
 * window, listener, source item and target mapping with chained setters before showing the dialog.
 * The cache and application context come in through the constructor.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Maps;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.base.CacheRecord;
import de.lanteno.dialog.ExportDialogBase;
import de.lanteno.dialog.InjectedField;
import de.lanteno.item.Digest;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.MetadataCache;
import de.lanteno.media.components.core.ApplicationContext;
import de.lanteno.mediatool.browse.BrowseItem;

import java.awt.Window;
import java.util.Map;

public class PasteMetadataSession extends ExportDialogBase<PasteMetadataPanel, PasteMetadataPresenter> {

    @InjectedField
    private final MetadataCache context;

    @InjectedField
    private final ApplicationContext sourceProvider;

    @InjectedField
    private SwingApplication listener;

    @InjectedField
    private Window window;

    @InjectedField
    private RegularFile item;

    @InjectedField
    private Map<BrowseItem, CacheRecord<Digest, DescriptiveMetaData>> mapping;

    /**
     * Package-private; PasteMetadataSessionFactory creates one for each paste.
     */
    PasteMetadataSession(final MetadataCache context,
                         final ApplicationContext sourceProvider) {
        super(PasteMetadataPanel.class, PasteMetadataPresenter.class);
        this.context = context;
        this.sourceProvider = sourceProvider;
    }

    /**
     * Each setter returns this, so the calls can be chained before showDialog.
     */
    PasteMetadataSession setListener(final SwingApplication listener) {
        this.listener = listener;
        return this;
    }

    PasteMetadataSession setWindow(final Window window) {
        this.window = window;
        return this;
    }

    PasteMetadataSession setItem(final RegularFile item) {
        this.item = item;
        return this;
    }

    PasteMetadataSession setMapping(final Map<BrowseItem, CacheRecord<Digest, DescriptiveMetaData>> mapping) {
        // Copies into a new map, so later changes to the caller's map do not reach the dialog. The
        // copy is shallow: the records and their DescriptiveMetaData are still shared with the caller.
        this.mapping = Maps.newHashMap(mapping);
        return this;
    }

}
