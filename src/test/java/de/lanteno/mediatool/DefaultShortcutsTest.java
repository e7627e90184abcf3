/*
 * Registers DefaultShortcuts with the shared KeyboardShortcuts registry, then binds an action
 * named CloseWindow on a panel through ContextMenuBuilder. The test checks that control W maps to
 * that name in the focused-window input map and that the name maps to the action. It then checks
 * that close() removes both entries.
 */
package de.lanteno.mediatool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.lanteno.ui.action.ContextMenuBuilder;
import de.lanteno.ui.keys.KeyboardShortcuts;
import de.lanteno.ui.keys.ShortcutRegistry;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class DefaultShortcutsTest {

    @Test
    void registeredShortcutsAreBoundToNamedActionsUntilClosed() {
        ((ShortcutRegistry) KeyboardShortcuts.getInstance()).register(new DefaultShortcuts());
        JPanel panel = new JPanel();
        Action close = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };

        // The condition picks the input map checked below. install applies the binding and returns
        // the object whose close undoes it.
        ContextMenuBuilder bindings = ContextMenuBuilder.forComponent(panel, JComponent.WHEN_IN_FOCUSED_WINDOW)
                .bind("CloseWindow", close).install();

        KeyStroke controlW = KeyStroke.getKeyStroke("control W");
        // The test supplies only the action name, so the key stroke must come from the registered
        // shortcuts.
        assertEquals("CloseWindow", panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(controlW));
        assertSame(close, panel.getActionMap().get("CloseWindow"));

        bindings.close();
        assertNull(panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(controlW));
        assertNull(panel.getActionMap().get("CloseWindow"));
    }
}
