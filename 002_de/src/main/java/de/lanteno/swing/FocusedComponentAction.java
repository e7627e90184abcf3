/*
 * A global action that runs whatever action the currently focused Swing component has under a
 * given ActionMap key. It registers with the KeyboardFocusManager. Every change of the permanent
 * focus owner, every isEnabled call and every getValue lookup of the name or "enabled" recomputes
 * state through findAction, while updateName is an empty hook for subclasses. When performed, it
 * looks the target up again and forwards a new event whose source is the focused component and
 * whose command is the ActionMap key.
 */
package de.lanteno.swing;

import com.google.common.base.Strings;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class FocusedComponentAction extends AbstractAction implements PropertyChangeListener, Action
{
    private final String actionMapKey;
    /**
     * When true, a focused text component whose selected text is null or empty yields no action,
     * so the action turns disabled.
     */
    private final boolean selectionRequired;
    /**
     * Optional key stroke in KeyStroke.getKeyStroke text form, checked against the focused
     * component's input map.
     */
    private final String keyStrokeText;

    public FocusedComponentAction(String actionMapKey, boolean selectionRequired, String keyStrokeText)
    {
        this.actionMapKey = actionMapKey;
        this.selectionRequired = selectionRequired;
        this.keyStrokeText = keyStrokeText;
        // Listening starts before the first state update. updateName runs here, before any
        // subclass constructor body, so an override sees its own fields still at their default
        // values.
        listenForFocus();
        updateEnabled();
        updateName();
    }

    public FocusedComponentAction(String actionMapKey, boolean selectionRequired)
    {
        this(actionMapKey, selectionRequired, null);
    }

    public FocusedComponentAction(String name, String actionMapKey, boolean selectionRequired, String keyStrokeText)
    {
        super(name);
        this.actionMapKey = actionMapKey;
        this.selectionRequired = selectionRequired;
        this.keyStrokeText = keyStrokeText;
        listenForFocus();
        updateEnabled();
        updateName();
    }

    public FocusedComponentAction(String name, String actionMapKey, boolean selectionRequired)
    {
        this(name, actionMapKey, selectionRequired, null);
    }

    public FocusedComponentAction(String name, Icon icon, String actionMapKey, boolean selectionRequired, String keyStrokeText)
    {
        super(name, icon);
        this.actionMapKey = actionMapKey;
        this.selectionRequired = selectionRequired;
        this.keyStrokeText = keyStrokeText;
        listenForFocus();
        updateEnabled();
        updateName();
    }

    public FocusedComponentAction(String name, Icon icon, String actionMapKey, boolean selectionRequired)
    {
        this(name, icon, actionMapKey, selectionRequired, null);
    }

    private void listenForFocus()
    {
        // Only the permanent focus owner is observed, so temporary focus moves, such as into an
        // open menu, do not change the target component.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
    }

    protected void updateName()
    {
    }

    protected void updateEnabled()
    {
        setEnabled(findAction() != null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // permanent focus owner changed, update enabled status
        updateEnabled();
        updateName();
    }

    @Override
    public boolean isEnabled()
    {
        // Recomputed on each query instead of trusting the stored flag, because the focused
        // component's own action can change its enabled state without any focus change; setEnabled
        // fires a property change when the value differs.
        updateEnabled();
        return super.isEnabled();
    }

    @Override
    public Object getValue(String key)
    {
        if (Action.NAME.equals(key))
        {
            updateName();
        } else if ("enabled".equals(key))
        {
            updateEnabled();
        }
        return super.getValue(key);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ActionListener listener = findAction();
        if (listener != null)
        {
            // A fresh event is built so the target sees the focused component as the source, which
            // is how Swing text actions find the text component to act on.
            listener.actionPerformed(new ActionEvent(getFocusedComponent(), ActionEvent.ACTION_PERFORMED, actionMapKey));
        }
    }

    protected JComponent getFocusedComponent()
    {
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        // A non-Swing focus owner and no focus owner both give null, which disables the action.
        return comp instanceof JComponent ? (JComponent) comp : null;
    }

    protected boolean isSelectionRequired()
    {
        return selectionRequired;
    }

    protected ActionListener findAction()
    {
        JComponent comp = getFocusedComponent();
        if (comp == null)
        {
            return null;
        }
        Action action = null;
        // Without a key stroke the ActionMap is always consulted; with one, only when the input
        // map maps that stroke to actionMapKey.
        if (keyStrokeText == null || isKeyBoundTo(comp))
        {
            if (comp.getActionMap() != null)
            {
                action = comp.getActionMap().get(actionMapKey);
            }
        }

        if (comp instanceof JTextComponent)
        {
            if (selectionRequired && Strings.isNullOrEmpty(((JTextComponent) comp).getSelectedText()))
            {
                return null;
            }
        }

        // An action found but disabled gives null without trying the key stroke. The stroke lookup
        // runs only when the ActionMap gave nothing; for example, with keyStrokeText "ctrl C"
        // bound to another key in the input map, the action for that other binding is returned.
        if (action != null && action.isEnabled())
        {
            return action;
        } else if (action == null && keyStrokeText != null)
        {
            return comp.getActionForKeyStroke(KeyStroke.getKeyStroke(keyStrokeText));
        }

        return null;
    }

    private boolean isKeyBoundTo(JComponent comp)
    {
        InputMap map = comp.getInputMap();
        if (map != null)
        {
            // InputMap.get also searches parent maps, but only the WHEN_FOCUSED input map of the
            // component is checked here.
            Object keyName = map.get(KeyStroke.getKeyStroke(keyStrokeText));
            if (!actionMapKey.equals(keyName))
            {
                return false;
            } else
            {
                return true;
            }
        }
        return false;
    }
}
