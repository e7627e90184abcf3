package de.lanteno.mediatool.export2;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ItemSelection;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Creates the tags dialog of the untag action: the tags the selected items hold, of which the
 * ones marked are taken from the items, and a list of tags to give them (picked from the store or
 * typed as a new name). The dialog's result is an {@link ApSetPair}, null when it is cancelled.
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
            return new TagsDialog(owner, selection);
        }
    }

    public class TagsDialog extends ButtonDialog<ApSetPair> {
        private final ItemSelection selection;
        private JList<MediaItemId> currentTags;
        private final DefaultListModel<MediaItemId> addedTags = new DefaultListModel<>();

        TagsDialog(Window owner, ItemSelection selection) {
            super(owner, Resources.getText("TagsDialog.Title"), ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON);
            this.selection = selection;
        }

        @Override
        protected void buildContent(Container content) {
            content.setLayout(new MigLayout("fill", "[grow]", "[][grow][][][grow]"));
            content.add(UI.createFieldLabel(Resources.getText("TagsDialog.Labels.Remove")), new CC().wrap());
            currentTags = new JList<>(selection.getTags().toArray(new MediaItemId[0]));
            currentTags.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            content.add(new JScrollPane(currentTags), new CC().grow().wrap());

            content.add(UI.createFieldLabel(Resources.getText("TagsDialog.Labels.Add")), new CC().wrap());
            JComboBox<Object> tagInput = new JComboBox<>(tagStore.getTags().toArray());
            tagInput.setEditable(true);
            tagInput.setSelectedIndex(-1);
            JButton addButton = new JButton(Resources.getText("TagsDialog.Buttons.Add"));
            // A typed name is the store's tag of that name, or a new tag the action registers.
            addButton.addActionListener(e -> {
                Object value = tagInput.getSelectedItem();
                MediaItemId tag = value instanceof MediaItemId ? (MediaItemId) value : null;
                if (tag == null && value != null && !value.toString().trim().isEmpty()) {
                    String name = value.toString().trim();
                    tag = tagStore.getTag(name) != null ? tagStore.getTag(name) : new MediaItemId(name);
                }
                if (tag != null && !addedTags.contains(tag)) {
                    addedTags.addElement(tag);
                }
                tagInput.setSelectedIndex(-1);
            });
            content.add(tagInput, new CC().growX().split());
            content.add(addButton, new CC().wrap());
            content.add(new JScrollPane(new JList<>(addedTags)), new CC().grow());
            pack();
        }

        @Override
        protected ApSetPair resultValue() {
            List<MediaItemId> add = new ArrayList<>();
            for (int i = 0; i < addedTags.size(); i++) {
                add.add(addedTags.get(i));
            }
            return new ApSetPair(add, currentTags.getSelectedValuesList());
        }

        public ApSetPair showAndGet() {
            return showForResult();
        }
    }
}
