/*
 * Opens the save-frame dialog through the toolbar's resources, with a placement marked as a new
 * window.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.mediatool.WindowPlacement;
import de.lanteno.swing.PopupSide;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.SwingEvents;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SaveFrameDialogAction extends AbstractAction {
    final PlayerToolbar owner;

    SaveFrameDialogAction(PlayerToolbar owner0, String name) {
        super(name);
        owner = owner0;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        WindowPlacement window = new WindowPlacement();
        window.setNewWindow(true);
        Window owner = SwingEvents.findWindow(evt);

        // From a PlayerDialog the new window takes that dialog's size, a location found by trying
        // the right, left, above, underneath and over sides, and the source player's position in
        // default ticks; otherwise only the new-window flag is set.
        if (owner instanceof PlayerDialog) {
            PlayerToolbar.log.debug("setting dialog defaults from originating player");
            PlayerDialog dialog = (PlayerDialog) owner;
            Dimension s = dialog.getSize();
            window.setSize(s);
            window.setLocation(WindowUtils.findPopupLocation(dialog.getBounds(), s, PopupSide.RIGHT, PopupSide.LEFT,
                    PopupSide.ABOVE, PopupSide.UNDERNEATH, PopupSide.OVER));

            window.setPosition(dialog.getPlayer().getPosition().getDefaultTicks());
        }
        this.owner.resources.openSaveFrameDialog(owner, this.owner.controller.getPlaybackController(),
                this.owner.actionFactory, window);
    }
}
