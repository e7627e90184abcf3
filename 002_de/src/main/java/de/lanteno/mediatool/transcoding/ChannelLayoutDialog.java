/*
 * Dialog that shows a caller-supplied channel-layout combo box next to a label. layoutContent
 * fills the given panel with that pair. getResult returns the current selection cast to
 * ChannelLayout, which is null if nothing is selected. AudioMappingPanel builds it with the
 * allowed layouts and uses the returned value to add a track.
 */
package de.lanteno.mediatool.transcoding;

import de.lanteno.media.codec.ChannelLayout;
import de.lanteno.mediatool.Resources;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.builder.BaseDialog;
import de.lanteno.swing.plaf.dark.UI;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JComboBox;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

class ChannelLayoutDialog extends BaseDialog {

    final JComboBox channelLayoutBox;
    final AudioMappingPanel owner;

    ChannelLayoutDialog(AudioMappingPanel owner, Window parent, String title, JComboBox channelLayoutBox) {
        super(parent, title);

        this.owner = owner;
        this.channelLayoutBox = channelLayoutBox;
    }

    @Override
    protected void layoutContent(Container panel) {
        panel.setLayout(new MigLayout(LayoutConstants.dialogLayout(), LayoutConstants.createRowConstraints(5)));

        // The label spans two columns and is right-aligned; the combo box takes the rest of the
        // row and grows horizontally.
        CC firstColumn = UI.rightAlignConstraints().span(2);
        CC secondColumn = new CC().span().growX();

        panel.add(UI.createFieldLabel(Resources.getString("Media.ChannelLayout")), firstColumn);
        panel.add(channelLayoutBox, secondColumn);
    }

    protected ChannelLayout getSelectedChannelLayout() {
        return (ChannelLayout) channelLayoutBox.getSelectedItem();
    }

    @Override
    protected Object getResult() {
        return getSelectedChannelLayout();
    }
}
