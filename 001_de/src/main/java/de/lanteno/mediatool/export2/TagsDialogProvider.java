package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.mediatool.ItemSelection;
import de.lanteno.mediatool.metadata.TagsDialog;
import de.lanteno.mediatool.metadata.TagsDialogModel;

import java.awt.Window;

import javax.inject.Inject;

/**
 * Creates the tags dialog of the untag action on the tags the selected items hold. The dialog's
 * result is an {@link ApSetPair} (tags to give the items, tags to take from them), null when it is
 * cancelled.
 */
public class TagsDialogProvider {

    private final DescriptiveMetadataStore tagStore;

    @Inject
    public TagsDialogProvider(DescriptiveMetadataStore tagStore) {
        this.tagStore = tagStore;
    }

    public Builder newBuilder() {
        return new Builder();
    }

    public class Builder {
        private Window owner;
        private ItemSelection selection;

        public Builder owner(Window owner) {
            this.owner = owner;
            return this;
        }

        public Builder selection(ItemSelection selection) {
            this.selection = selection;
            return this;
        }

        public TagsDialog build() {
            return new TagsDialog(owner, new TagsDialogModel(tagStore, selection));
        }
    }
}
