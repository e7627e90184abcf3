/*
 * Tags row of the multi-edit dialog: a panel holding the TagEditor's combo, its tag list in a
 * fixed-height scroll pane and its remove button. The TagEditor's change listener copies its
 * current tags and passes them to onTagsChanged, which picks KEEP, ADD or REPLACE by comparing
 * them with the tags all files shared. The OK state then follows through the option box's item
 * listener registered in addTo.
 */
package de.lanteno.mediatool.filter;

import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.ui.metadata.TagEditor;

import java.awt.Component;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

class TagsEditor extends FieldEditor<Set<MediaItemId>> {

    private final JPanel panel;

    private TagEditor tagEditor;

    private Set<MediaItemId> tags;

    TagsEditor(MultipleEditDialog dialog, String labelKey,
               Set<MediaItemId> originalValue, TagEditor tagEditor) {
        super(dialog, labelKey, originalValue);
        this.tagEditor = tagEditor;

        this.panel = new JPanel(new MigLayout("insets 0, fillx"));
        panel.add(tagEditor.getTagCombo(), "growx");
        panel.add(tagEditor.getScrollPane(), "newline, growx, h 100!");
        panel.add(tagEditor.getRemoveButton(), "newline");

        // Starts equal to the shared tags and is replaced by a fresh copy on each change.
        this.tags = new LinkedHashSet<>(originalValue);
    }

    protected final void onTagsChanged(Set<MediaItemId> value) {

        // A user's own choice of ADD or REPLACE is overridden only when the tags return to the
        // original. Examples: original {} plus tag a gives ADD; original {a} plus tag b gives
        // REPLACE; original {a} with every tag removed gives REPLACE.
        if (originalValue.equals(value)) {
            optionBox.setSelectedItem(EditOption.KEEP);
        } else if (EditOption.KEEP == optionBox.getSelectedItem()) {
            if (!value.isEmpty()) {
                if (originalValue.isEmpty()) {
                    optionBox.setSelectedItem(EditOption.ADD);
                } else {
                    optionBox.setSelectedItem(EditOption.REPLACE);
                }
            } else if (!originalValue.isEmpty()) {
                optionBox.setSelectedItem(EditOption.REPLACE);
            }
        }
    }

    @Override
    protected EditOption[] options() {
        // CHANGE is not offered, so the automatic KEEP/CHANGE switch in FieldEditor never applies
        // here; onValueChanged is routed to onTagsChanged instead.
        return new EditOption[] { EditOption.KEEP, EditOption.ADD, EditOption.REPLACE };
    }

    protected JList list() {
        return tagEditor.getTagList();
    }

    @Override
    protected Component panelComponent() {
        return panel;
    }

    protected Set<MediaItemId> selectedTags() {
        return tags;
    }

    @Override
    protected void bindListeners() {
        this.tagEditor.setChangeListener(tagChanges -> {
            this.tags = new LinkedHashSet<>(tagChanges.getItems());
            onTagsChanged(this.tags);
        });
    }

    @Override
    protected void onValueChanged(Set<MediaItemId> v) {
        onTagsChanged(v);
    }

    @Override
    protected Component inputComponent() {
        return list();
    }

    @Override
    protected Set<MediaItemId> currentValue() {
        return selectedTags();
    }
}
