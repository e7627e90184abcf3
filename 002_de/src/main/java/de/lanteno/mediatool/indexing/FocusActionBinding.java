package de.lanteno.mediatool.indexing;

import de.lanteno.mediatool.controls.PlaybackController;
import de.lanteno.mediatool.controls.PlayerActionRegistry;
import de.lanteno.mediatool.controls.PlayerDialog;
import de.lanteno.mediatool.filter.DetailPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Forwards a menu action to the player action of whichever browser or player dialog has focus. The
 * target's controller is retargeted on every permanent focus change.
 */
@SuppressWarnings("serial")
class FocusActionBinding extends AbstractAction implements PropertyChangeListener {
    
    final String actionName;
    private PlaybackController controller;
    private Object lastFocusOwner;

    /**
     * Creates new action, bound to the player action named <code>actionName</code>.
     */
    public FocusActionBinding(final String actionName) {
        this.actionName = actionName;
        final KeyboardFocusManager activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Stays registered with the focus manager that is current at construction.
        activeWindow.addPropertyChangeListener("permanentFocusOwner", this);
    }

    public void propertyChange(final PropertyChangeEvent event) {
        final Object newValue = event.getNewValue();
        // The controller becomes null when focus moves to a component tied to no browser or
        // player; the binding then has no target.
        controller = resolveInputTarget(newValue);
        lastFocusOwner = newValue;
    }

    /**
     * The action of that name that the controller's player registered; null without a controller.
     */
    private Action target() {
        return controller != null ? controller.getActionRegistration().getAction(actionName) : null;
    }

    /**
     * Checks the component itself as DetailPanel or PlayerDialog, then its nearest DetailPanel
     * ancestor, then its nearest PlayerDialog ancestor. Non-JComponents and components without
     * the player's key bindings give null.
     */
    private PlaybackController resolveInputTarget(Object newValue) {
        PlaybackController z = null;
        if (newValue instanceof JComponent) {
            if (hasInputMap(newValue)) {
                if (newValue instanceof DetailPanel) {
                    z = ((DetailPanel) newValue).getContentItem();
                } else if (newValue instanceof PlayerDialog) {
                    z = ((PlayerDialog) newValue).getContext();
                } else {
                    Container ancestorOfClass = SwingUtilities.getAncestorOfClass(DetailPanel.class, (Component) newValue);
                    if (ancestorOfClass != null) {
                        z = ((DetailPanel) ancestorOfClass).getContentItem();
                    } else {
                        ancestorOfClass = SwingUtilities.getAncestorOfClass(PlayerDialog.class, (Component) newValue);
                        if (ancestorOfClass != null) {
                            z = ((PlayerDialog) ancestorOfClass).getContext();
                        }
                    }
                }
            }
        }
        return z;
    }

    /**
     * True if the player's key bindings reach the component: PlayerActionRegistry marks the
     * component it installs them on, which is the component or one of its ancestors.
     */
    private boolean hasInputMap(Object newValue) {
        for (Component c = (Component) newValue; c != null; c = c.getParent()) {
            if (c instanceof JComponent && ((JComponent) c).getClientProperty(PlayerActionRegistry.HAS_PLAYER_ACTIONS_PROPERTY) != null) {
                return true;
            }
        }
        return false;
    }

    public void actionPerformed(final ActionEvent e) {
        Action target = target();
        if (target != null) {
            target.actionPerformed(e);
        }
    }

    @Override
    public boolean isEnabled() {
        // An active PlayerDialog wins over the last focus owner. The last focus owner is used only
        // while its window is active.
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (activeWindow instanceof PlayerDialog) {
            controller = ((PlayerDialog) activeWindow).getContext();
        } else if (lastFocusOwner instanceof Component) {
            Window ownerWindow = SwingUtilities.getWindowAncestor((Component) lastFocusOwner);
            if (ownerWindow != null && ownerWindow.isActive()) {
                controller = resolveInputTarget(lastFocusOwner);
            }
        } 
        // If neither case applies, the controller set by the last focus change is kept.
        Action target = target();
        return target != null && target.isEnabled();
    }
}
