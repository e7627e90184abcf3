/*
 * Wraps a JButton so that pressing it, or pressing space, up or down while it has focus, drops a
 * popup menu down beneath it. Every constructor delegates to the five-argument one, which creates
 * an empty menu when none is given. A mouse listener, an action listener and a key-bound
 * PopupAction all lead to showPopup. PopupMenuHandler, registered on the menu, runs the customizer
 * just before the menu appears and resets the selected and enabled state when it closes. The
 * helper classes read the package-private fields directly.
 */
package de.lanteno.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple button based implementation of a drop down. This greatly simplifies using drop downs
 * in toolbars.
 *
 */
public class PopupButton
{
    public static Logger LOGGER = LoggerFactory.getLogger(PopupButton.class);
    final JButton button;
    /**
     * Optional; it is called before every showing of the menu, so it can rebuild the items each
     * time.
     */
    PopupCustomizer customizer;
    JPopupMenu popupMenu;
    AbstractAction popupAction;

    public PopupButton(String string, PopupCustomizer ppc)
    {
        this(string, null, false, null, ppc);
    }

    public PopupButton(Icon icon, PopupCustomizer ppc)
    {
        this(null, icon, false, null, ppc);
    }

    public PopupButton(String string, Icon icon, PopupCustomizer ppc)
    {
        this(string, icon, false, null, ppc);
    }

    public PopupButton(String title, boolean naked, PopupCustomizer ppc)
    {
        this(title, null, naked, null, ppc);
    }

    public PopupButton(Icon ic, boolean naked, PopupCustomizer ppc)
    {
        this(null, ic, naked, null, ppc);
    }

    public PopupButton(String title, Icon ic, boolean naked, PopupCustomizer ppc)
    {
        this(title, ic, naked, null, ppc);
    }

    public PopupButton(String string, JPopupMenu popupMenu, PopupCustomizer ppc)
    {
        this(string, null, false, popupMenu, ppc);
    }

    public PopupButton(String string, boolean naked, JPopupMenu popupMenu, PopupCustomizer ppc)
    {
        this(string, null, naked, popupMenu, ppc);
    }

    public PopupButton(Icon icon, JPopupMenu popupMenu, PopupCustomizer customizer)
    {
        this(null, icon, false, popupMenu, customizer);
    }

    public PopupButton(Icon icon, boolean naked, JPopupMenu popupMenu, PopupCustomizer customizer)
    {
        this(null, icon, naked, popupMenu, customizer);
    }

    public PopupButton(String string, JPopupMenu popupMenu)
    {
        this(string, null, false, popupMenu, null);
    }

    public PopupButton(String string, boolean naked, JPopupMenu popupMenu)
    {
        this(string, null, naked, popupMenu, null);
    }

    public PopupButton(Icon icon, JPopupMenu popupMenu)
    {
        this(null, icon, false, popupMenu, null);
    }

    public PopupButton(Icon icon, boolean naked, JPopupMenu popupMenu)
    {
        this(null, icon, naked, popupMenu, null);
    }

    /**
     * Needs a menu, a customizer, or both. With only a customizer, the menu starts empty and the
     * customizer must fill it. The icon is also set as the pressed icon, so the button keeps its
     * look while pressed.
     */
    public PopupButton(String text, Icon renderer, boolean naked, JPopupMenu popupMenu, PopupCustomizer ppc)
    {
        if (ppc == null && popupMenu == null)
        {
            throw new IllegalArgumentException("Popup menu or customizer is required");
        }
        if (popupMenu == null)
        {
            this.popupMenu = new JPopupMenu();
        }
        else
        {
            this.popupMenu = popupMenu;
        }
        button = new JButton(text, renderer);
        // Naked adds the NAKED style class on top of POPDOWN.
        if (naked)
        {
            StyleClasses.addStyleClasses(button, StyleClass.POPDOWN, StyleClass.NAKED);
        }
        else
        {
            StyleClasses.addStyleClasses(button, StyleClass.POPDOWN);
        }
        button.setPressedIcon(renderer);
        this.customizer = ppc;
        this.popupAction = new PopupAction(this, this.popupMenu);
        installKeyBindings();
    }

    private void installKeyBindings()
    {
        // The new maps take the button's existing maps as parents, so bindings installed by the
        // look and feel still resolve while the keys below are overridden.
        InputMap inputMap = new InputMap();
        inputMap.setParent(button.getInputMap());
        inputMap.put(KeyStroke.getKeyStroke("space"), "show-popup");
        inputMap.put(KeyStroke.getKeyStroke("UP"), "show-popup");
        inputMap.put(KeyStroke.getKeyStroke("KP_UP"), "show-popup");
        inputMap.put(KeyStroke.getKeyStroke("DOWN"), "show-popup");
        inputMap.put(KeyStroke.getKeyStroke("KP_DOWN"), "show-popup");
        ActionMap actionMap = new ActionMap();
        actionMap.setParent(button.getActionMap());
        actionMap.put("show-popup", this.popupAction);
        // WHEN_FOCUSED means these keys open the menu only while the button has focus.
        button.setInputMap(JComponent.WHEN_FOCUSED, inputMap);
        button.setActionMap(actionMap);

        button.addMouseListener(createMouseListener());
        button.addActionListener(createActionListener());
        popupMenu.addPopupMenuListener(createPopupMenuListener());
    }

    public JComponent getComponent()
    {
        return button;
    }

    public void setIcon(Icon icon)
    {
        button.setIcon(icon);
    }

    public void setPressedIcon(Icon icon)
    {
        button.setPressedIcon(icon);
    }

    final void showPopup()
    {
        // A disabled button never opens its menu, whichever path calls this.
        if(!button.isEnabled())
        {
            return;
        }
        button.setSelected(true);
        Insets insets = button.getInsets();
        // The menu is made at least as wide as the button's inner width; for example, a 100 px
        // button with 4 px side insets gives 92 px.
        popupMenu.setMinimumSize(new Dimension(button.getWidth() - insets.left - insets.right, 0));
        // Shown in button coordinates at the inner bottom edge, directly below the content area,
        // then packed so the minimum size takes effect.
        popupMenu.show(button, insets.left, button.getHeight() - insets.bottom);
        popupMenu.pack();
    }

    private void hidePopup()
    {
        this.popupMenu.setVisible(false);
        button.setSelected(false);
    }

    private ActionListener createActionListener()
    {
        return event -> {
            // A click opens the menu only if it is not already open, for example after the mouse
            // press handler has shown it.
            if (!this.popupMenu.isVisible())
            {
                showPopup();
            }
        };
    }

    private MouseListener createMouseListener()
    {
        return new PopupMouseListener(this);
    }

    private PopupMenuListener createPopupMenuListener()
    {
        return new PopupMenuHandler(this);
    }

    public JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    /**
     * Swaps the menu and rebinds show-popup in the action map installed by installKeyBindings; the
     * new menu gets its own PopupMenuHandler.
     */
    public void setPopupMenu(JPopupMenu popupMenu)
    {
        this.popupMenu = popupMenu;
        popupMenu.addPopupMenuListener(createPopupMenuListener());
        this.popupAction = new PopupAction(this, popupMenu);
        button.getActionMap().put("show-popup", this.popupAction);
    }
}
