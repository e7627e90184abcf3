/*
 * Holds the inputs for one paste dialog: the injected cache and config loader, plus the
 * application, owner window, source file and target map set through chainable setters. The action
 * sets all four and then calls create and showForResult, both inherited from ComponentProvider,
 * which is given the model and dialog classes. The constructor is package-private, so jobs come
 * from PasteMetadataFactory.
 */
package de.lanteno.mediatool.actions.pastemetadata;

import com.google.common.collect.Maps;

import de.lanteno.base.Pair;
import de.lanteno.content.ContentType2;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.config.CustomConfigLoader;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.mediatool.filter.ViewItem;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

import java.awt.Window;
import java.util.Map;

public class PasteMetadataJob extends ComponentProvider<PasteMetadataModel, PasteMetadataDialog> {

    @InjectedField
    private final MediaMetadataCache store;
    @InjectedField
    private final CustomConfigLoader sessionFactory;
    @InjectedField
    private SwingApplication selection;
    @InjectedField
    private Window owner;
    @InjectedField
    private RegularFile sourceItem;
    @InjectedField
    private Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets;

    PasteMetadataJob(MediaMetadataCache store, CustomConfigLoader sessionFactory) {
        super(PasteMetadataModel.class, PasteMetadataDialog.class);
        this.store = store;
        this.sessionFactory = sessionFactory;
    }

    PasteMetadataJob setSelection(SwingApplication selection) {
        this.selection = selection;
        return this;
    }

    PasteMetadataJob setOwner(Window owner) {
        this.owner = owner;
        return this;
    }

    PasteMetadataJob setSourceItem(RegularFile sourceItem) {
        this.sourceItem = sourceItem;
        return this;
    }

    PasteMetadataJob setTargets(Map<ViewItem, Pair<ContentType2, DescriptiveMetaData>> targets) {
        // Makes a shallow copy, so later changes to the caller's map don't change this job's keys.
        // The Pair values, including the metadata objects, are still shared with the action.
        this.targets = Maps.newHashMap(targets);
        return this;
    }
}
