package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.actions2.KeyBindings;
import de.lanteno.mediatool.actions2.PlayerAction;
import de.lanteno.mediatool.actions2.PlayerController;
import de.lanteno.mediatool.actions2.PlayerDialog;
import de.lanteno.mediatool.browse.BrowseModel2;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Forwards a menu action to the PlayerAction of whichever browser or player dialog has focus. The
 * target's controller is retargeted on every permanent focus change.
 */
@SuppressWarnings("serial")
class FocusActionBinding extends AbstractAction implements PropertyChangeListener {
    
    final PlayerAction target;
    private Object lastFocusOwner;

    /**
     * Creates new action, bound to the <code>target</code>.
     */
    public FocusActionBinding(final PlayerAction target) {
        this.target = target;
        final KeyboardFocusManager activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Stays registered with the focus manager that is current at construction.
        activeWindow.addPropertyChangeListener("permanentFocusOwner", this);
    }

    public void propertyChange(final PropertyChangeEvent event) {
        final Object newValue = event.getNewValue();
        // The controller becomes null when focus moves to a component tied to no browser or
        // player, so the target must accept null.
        target.setController(resolveInputTarget(newValue));
        lastFocusOwner = newValue;
    }

    /**
     * Checks the component itself as BrowseModel2 or PlayerDialog, then its nearest BrowseModel2
     * ancestor, then its nearest PlayerDialog ancestor. Non-JComponents and components without
     * KeyBindings give null.
     */
    private PlayerController resolveInputTarget(Object newValue) {
        PlayerController z = null;
        if (newValue instanceof JComponent) {
            if (hasInputMap(newValue)) {
                if (newValue instanceof BrowseModel2) {
                    z = ((BrowseModel2) newValue).getSource();
                } else if (newValue instanceof PlayerDialog) {
                    z = ((PlayerDialog) newValue).getPlayer();
                } else {
                    Container ancestorOfClass = SwingUtilities.getAncestorOfClass(BrowseModel2.class, (Component) newValue);
                    if (ancestorOfClass != null) {
                        z = ((BrowseModel2) ancestorOfClass).getSource();
                    } else {
                        ancestorOfClass = SwingUtilities.getAncestorOfClass(PlayerDialog.class, (Component) newValue);
                        if (ancestorOfClass != null) {
                            z = ((PlayerDialog) ancestorOfClass).getPlayer();
                        }
                    }
                }
            }
        }
        return z;
    }

    /**
     * True if any of the three input maps is a KeyBindings, or the default map's parent is one.
     */
    private boolean hasInputMap(Object newValue) {
        JComponent c = (JComponent) newValue;
        if (c.getInputMap() instanceof KeyBindings) {
            return true;
        }
        if (c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) instanceof KeyBindings) {
            return true;
        }
        if (c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW) instanceof KeyBindings) {
            return true;
        }
        if (c.getInputMap() != null && c.getInputMap().getParent() instanceof KeyBindings) {
            return true;
        }
        return false;
    }

    public void actionPerformed(final ActionEvent e) {
        target.actionPerformed(e);
    }

    @Override
    public boolean isEnabled() {
        // An active PlayerDialog wins over the last focus owner. The last focus owner is used only
        // while its window is active.
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow instanceof PlayerDialog) {
            target.setController(((PlayerDialog) activeWindow).getPlayer());
        } else if (lastFocusOwner instanceof Component && SwingUtilities.getWindowAncestor((Component) lastFocusOwner).isActive()) {
            target.setController(resolveInputTarget(lastFocusOwner));
        } 
        // If neither case applies, the controller set by the last focus change is kept.
        return target.isEnabled();
    }
}
