/*
 * Button dialog that shows a caller-supplied combo box of channel layouts under a field label and
 * returns the selected ChannelLayout as its result value, which AudioMappingPanel reads through
 * showForResult.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.dialog.ButtonDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JComboBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class ChannelLayoutDialog extends ButtonDialog {
    final JComboBox       layoutBox;
    final AudioMappingPanel      owner;

    /**
     * owner2 is the parent window passed to ButtonDialog; the combo box is built and filled by the
     * caller.
     */
    ChannelLayoutDialog(AudioMappingPanel owner, final Window owner2, String title, JComboBox layoutBox) {
        super(owner2, title);
        this.owner = owner;
        this.layoutBox = layoutBox;
    }

    @Override
    protected void buildContent(Container container) {
        container.setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(5)));

        CC fieldLabelConstraints = UI.rightAlignConstraints().span(2);
        CC verticalAlignedConstraints = new CC().span().growX();
        container.add(UI.createFieldLabel(Resources.getString("Media.ChannelLayout")), fieldLabelConstraints);
        container.add(layoutBox, verticalAlignedConstraints);
    }

    /**
     * Casts the raw combo selection, so the box must hold only ChannelLayout items or null.
     */
    protected ChannelLayout getSelectedLayout() {
        return (ChannelLayout) layoutBox.getSelectedItem();
    }

    @Override
    protected Object resultValue() {
        return getSelectedLayout();
    }

}
