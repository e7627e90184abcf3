package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Window;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A button dialog whose content is one padded panel that subclasses fill, optionally of a
 * preferred height. OK runs {@link #okPressed()}, which closes the dialog unless a subclass
 * overrides it.
 */
public abstract class HeaderDialog<T> extends ButtonDialog<T> {

    private final int preferredHeight;

    protected HeaderDialog(Window owner, String title, Dialog.ModalityType modality, ButtonType... buttons) {
        this(owner, title, 0, modality, buttons);
    }

    /**
     * @param preferredHeight unscaled preferred height of the content, 0 for the natural height
     */
    protected HeaderDialog(Window owner, String title, int preferredHeight, Dialog.ModalityType modality,
                           ButtonType... buttons) {
        super(owner, title, modality, buttons);
        this.preferredHeight = preferredHeight;
    }

    /** Adds the dialog's content to the panel. */
    protected abstract void fillPanel(JPanel panel);

    @Override
    protected void buildContent(Container content) {
        JPanel panel = new JPanel(createContentLayout());
        fillPanel(panel);
        if (preferredHeight > 0) {
            panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, DpiScaler.scale(preferredHeight)));
        }
        content.setLayout(new BorderLayout());
        content.add(panel, BorderLayout.CENTER);
    }

    /** The layout of the content panel: padded, on the 10-column grid. */
    protected LayoutManager2 createContentLayout() {
        return new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(10));
    }

    @Override
    protected void onOk() {
        okPressed();
    }

    /** Runs when OK is pressed; closes the dialog. */
    protected void okPressed() {
        super.onOk();
    }
}
