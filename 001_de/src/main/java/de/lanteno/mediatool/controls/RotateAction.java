/*
 * Steps the player's rotation by one quarter turn by driving the popup's rotation items instead of
 * the player directly. It collects every FilterAction among the popup's direct children whose
 * filter value is a Rotation, finds the one whose filter is active, picks the neighbouring
 * Rotation for the chosen direction and fires that item's action, so the filter's setActive path
 * also refreshes the menu check marks.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.player.Rotation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

class RotateAction extends AbstractAction {

    final PlayerViewControls controls;
    private final boolean clockwise;

    RotateAction(PlayerViewControls controls, boolean clockwise) {
        this.controls = controls;
        this.clockwise = clockwise;
    }

    /**
     * Expects the popup menu to be built and one rotation item active; with none,
     * findFirst().get() throws NoSuchElementException.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        List<FilterAction> items = getRotateItems();

        final Rotation currentDegrees
                = (Rotation) items.stream()
                .filter(f -> f.getFilter().isActive())
                .findFirst()
                .get()
                .getFilter().getValue();

        final Rotation next;
        // Clockwise walks 0, 270, 180, 90 and back to 0, counter-clockwise the reverse; e.g.
        // DEGREE_90 clockwise gives DEGREE_0. The default branch covers DEGREE_270.
        switch (currentDegrees) {
            case DEGREE_0:
                next = clockwise ? Rotation.DEGREE_270 : Rotation.DEGREE_90;
                break;
            case DEGREE_90:
                next = clockwise ? Rotation.DEGREE_0 : Rotation.DEGREE_180;
                break;
            case DEGREE_180:
                next = clockwise ? Rotation.DEGREE_90 : Rotation.DEGREE_270;
                break;
            default:
                next = clockwise ? Rotation.DEGREE_180 : Rotation.DEGREE_0;
        }
        items
                .stream()
                .filter(f -> f.getFilter().getValue() == next)
                .findFirst()
                .get()
                .actionPerformed(e);
    }

    /**
     * Returns an empty list when the popup menu does not exist yet; only direct children are
     * inspected.
     */
    private List<FilterAction> getRotateItems() {
        List<FilterAction> items = new ArrayList<>();
        if (controls.popupMenu != null) {
            for (int i = 0; i < controls.popupMenu.getComponentCount(); i++) {
                Component component = controls.popupMenu.getComponent(i);
                if (component != null
                        && component instanceof AbstractButton
                        && ((AbstractButton) component).getAction() != null
                        && ((AbstractButton) component).getAction() instanceof FilterAction) {
                    FilterAction action = (FilterAction) ((AbstractButton) component).getAction();
                    if (action.getFilter().getValue() instanceof Rotation) {
                        items.add(action);
                    }
                }
            }
        }
        return items;
    }
}
