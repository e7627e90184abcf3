/*
 * Asks for a tag name and returns it wrapped in a MediaItemId when confirmed. A
 * NewTagDocumentListener reruns checkValid on every edit of the name field. checkValid sets the
 * valid flag, shows a message when the name fails, and enables OK only for a non-blank name the
 * tag store does not yet hold. Pressing Enter in the field confirms only while that flag is set.
 */
package de.lanteno.mediatool.export2;

import com.google.common.base.Strings;

import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.MediaItemId;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog to get a tag name for a new, unsaved tag.
 */
@SuppressWarnings("WeakerAccess")
public class NewTagDialog extends ButtonDialog {

    private static final int INDEX_ZERO = 0;

    private final DescriptiveMetadataStore tagStore;
    private JTextField nameField;
    private boolean valid;

    public NewTagDialog(DescriptiveMetadataStore tagStore, Window owner, String title) {
        super(owner, title, ButtonType.OK_BUTTON, ButtonType.CANCEL_BUTTON, ButtonType.SHORT_MESSAGE);
        this.tagStore = tagStore;
    }

    @Override
    protected void buildContent(Container content) {
        content.setLayout(new MigLayout(new LC().debug(INDEX_ZERO)));
        content.add(UI.createFieldLabel(Resources.getText("NewTagDialog.Labels.Name")),
                UI.rightAlignedLabelConstraints());
        nameField = new JTextField(20);
        content.add(nameField, new CC().wrap());
        nameField.getDocument().addDocumentListener(new NewTagDocumentListener(this));
        nameField.addActionListener(event -> {
            if (valid) {
                confirm();
            }
        });
        // Runs the check once at build time, so the empty field starts with OK disabled and the
        // name-required message shown.
        checkValid();
        setSize(DpiScaler.scale(400), DpiScaler.scale(300));
    }

    /**
     * The name is trimmed before both checks, so "  " counts as empty and " a " is looked up as
     * "a".
     */
    final void checkValid() {
        final String name = nameField.getText().trim();
        clearMessage();
        valid = true;
        if (Strings.isNullOrEmpty(name)) {
            valid = false;
            setMessage(Resources.getText("NewTagDialog.Messages.TagNameRequired"));
        } else if (tagStore.getTag(name) != null) {
            valid = false;
            setMessage(Resources.getText("NewTagDialog.Messages.AlreadyExists"));
        }
        setOkEnabled(valid);
    }

    /**
     * Trims again, so the result matches the name that checkValid tested.
     */
    protected MediaItemId createTag() {
        return new MediaItemId(nameField.getText().trim());
    }

    @Override
    protected Object resultValue() {
        return createTag();
    }
}
