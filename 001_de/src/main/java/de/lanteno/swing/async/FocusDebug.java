/*
 * Diagnostic helpers for Swing focus, key bindings and drag and drop. The describe methods build
 * multi-line text reports. They walk the parent chains of action and input maps, or the order of
 * components that a focus traversal policy yields. The install methods hook debugging aids into
 * live components: a key binding that prints a message, a focus listener that outlines the focus
 * owner, and a mouse event logger. The focus listener is kept in a static field so that
 * uninstallFocusListener can remove the same instance.
 */
package de.lanteno.swing.async;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import de.lanteno.base.LineSeparators;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FocusDebug {
    /**
     * Package-visible so that FocusBorderHighlighter can log through it.
     */
    final static Logger log = LoggerFactory.getLogger(FocusDebug.class);



    public static String describeActionMap(final ActionMap actionMap) {
        return describeActionMapIndented(actionMap, 0);
    }


    private static String describeActionMapIndented(final ActionMap map, int indentationLevel) {
        if (map == null) {
            return Strings.repeat("\t", indentationLevel) + "[ActionMap<NULL>]";
        }
        final Object[] keys = map.keys();
        // ActionMap.keys returns null for a map with no bindings of its own. In that case the
        // method returns here and the map's parent chain is not printed.
        if (keys == null) {
            return Strings.repeat("\t", indentationLevel) + "[ActionMap<EMPTY>]";
        }


        final StringBuilder f = new StringBuilder(Strings.repeat("\t", indentationLevel)).append("[ActionMap: numKeys=").append(keys.length).append("]").append(LineSeparators.newline());
        // Keys and the Parent label sit one tab deeper than the header, and the parent's report
        // starts at that same depth. For example, a map with two keys over a null parent gives its
        // header, then two entries and Parent: at one tab, then [ActionMap<NULL>] at one tab.
        indentationLevel++;
        for (final Object key : keys) {
            f.append(Strings.repeat("\t", indentationLevel)).append(key).append(" -> ").append(map.get(key)).append(LineSeparators.newline());

        }
        f.append(Strings.repeat("\t", indentationLevel)).append("Parent:").append(LineSeparators.newline());
        f.append(describeActionMapIndented(map.getParent(), indentationLevel));
        return f.toString();
    }


    public static String describeInputMap(final InputMap inputMap) {
        return describeInputMapIndented(inputMap, 0);
    }


    private static String describeInputMapIndented(final InputMap map, int indentationLevel) {
        if (map == null) {
            return Strings.repeat("\t", indentationLevel) + "[InputMap<NULL>]";
        }
        final KeyStroke[] keys = map.keys();
        if (keys == null) {
            return Strings.repeat("\t", indentationLevel) + "[InputMap<EMPTY>]";
        }

        final StringBuilder f = new StringBuilder(Strings.repeat("\t", indentationLevel)).append("[InputMap: numKeys=").append(keys.length).append("]").append(LineSeparators.newline());
        indentationLevel++;
        for (final KeyStroke key : keys) {
            f.append(Strings.repeat("\t", indentationLevel)).append(key).append(" -> ").append(map.get(key)).append(LineSeparators.newline());

        }
        f.append(Strings.repeat("\t", indentationLevel)).append("Parent:").append(LineSeparators.newline());
        f.append(describeInputMapIndented(map.getParent(), indentationLevel));
        return f.toString();
    }


    public static void installDebugOut(final JComponent component, String msg) {

        // The new map takes the component's current focused input map as its parent, so existing
        // bindings still resolve and only meta shift D is added.
        final InputMap imap = new InputMap();
        // The parent must be read before setInputMap replaces the map.
        imap.setParent(component.getInputMap());
        String actionKey = "debug-out";
        imap.put(KeyStroke.getKeyStroke("meta shift D"), actionKey);
        component.setInputMap(JComponent.WHEN_FOCUSED, imap);


        final ActionMap amap = new ActionMap();
        // The same layering is used for actions, so the added key resolves to DebugAction while
        // the inherited actions stay reachable.
        amap.setParent(component.getActionMap());

        amap.put(actionKey, new DebugAction(msg));
        component.setActionMap(amap);
    }


    public static <T extends JComponent> T setLineBorder(final T component, final Color color) {
        component.setBorder(BorderFactory.createLineBorder(color));
        return component;
    }


    /**
     * Holds the listener installed most recently. Uninstalling removes only this instance and then
     * clears the field, so a second uninstall does nothing.
     */
    public static PropertyChangeListener focusListener;


    public static void installFocusListener() {
        focusListener = new FocusBorderHighlighter();

        // Registered only for the permanentFocusOwner property, whose old and new values
        // FocusBorderHighlighter reads.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner",
                focusListener);

        // force refresh
        final Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (permanentFocusOwner != null)
            permanentFocusOwner.repaint();
    }


    public static void uninstallFocusListener() {
        if (focusListener != null)
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner",
                    focusListener);

        focusListener = null;
    }


    /**
     *
     * @param container reference container for inspecting the default component
     */
    public static String describeFocusPolicy(final FocusTraversalPolicy focusPolicy, final Container container) {
        // A null policy yields only the NULL marker, with no default component and no cycle.
        if (focusPolicy == null) {
            return "FocusTraversalPolicy<NULL>";
        }

        final StringBuilder f = new StringBuilder(focusPolicy.getClass().getName()).append(LineSeparators.newline());

        final Component defaultComp = focusPolicy.getDefaultComponent(container);

        f.append("******").append(LineSeparators.newline());
        f.append("Default component: ").append(defaultComp).append(LineSeparators.newline());

        if (defaultComp instanceof java.awt.Container) {
            f.append("Default component's focus traversal policy: ").append(((java.awt.Container) defaultComp).getFocusTraversalPolicy()).append(LineSeparators.newline());
        } else {
            f.append("Default component isn't a container").append(LineSeparators.newline());
        }


        f.append("******").append(LineSeparators.newline());
        // Without a default component there is no starting point for the cycle walk, so the report
        // ends after the header.
        if (defaultComp == null) {
            return f.toString();
        }


        f.append("Focus cycle beginning with default component:").append(LineSeparators.newline());
        int cycleCounter = 0;

        Component component = defaultComp;
        // Follows getComponentAfter from the default component until the policy returns null or
        // wraps back to the start. For example, with default A, where A is followed by B and B by
        // A, it prints ->A and ->B and counts 2.
        do {
            f.append("->").append(component).append(LineSeparators.newline());
            component = focusPolicy.getComponentAfter(container, component);
            cycleCounter++;
        } while (component != null && component != defaultComp);


        f.append("******").append(LineSeparators.newline());
        f.append("Components in focus cycle: ").append(cycleCounter).append(LineSeparators.newline());
        f.append("******").append(LineSeparators.newline());

        return f.toString();
    }


    public static String describeFocusCycle(final Component component) {
        // The nearest focus cycle root supplies both the policy and the container argument for
        // every policy call below.
        final Container nearestRootContainer = component.getFocusCycleRootAncestor();


        final FocusTraversalPolicy focusTraversalPolicy = nearestRootContainer.getFocusTraversalPolicy();
        final StringBuilder f = new StringBuilder("FocusTraversalPolicy =")
                .append(focusTraversalPolicy).append(LineSeparators.newline());


        f.append("Root=").append(nearestRootContainer).append(LineSeparators.newline());


        // getInitialComponent needs a Window. A root that is a Window is used directly; otherwise
        // its enclosing window is looked up. If there is none, the Initial line is left out.
        final Window window = (nearestRootContainer instanceof Window) ? (Window) nearestRootContainer : SwingUtilities.windowForComponent(nearestRootContainer);
        if (window != null) {
            f.append("Initial=").append(focusTraversalPolicy.getInitialComponent(window)).append(LineSeparators.newline());
        }
        f.append("Default=").append(focusTraversalPolicy.getDefaultComponent(nearestRootContainer)).append(LineSeparators.newline());


        f.append(component).append(LineSeparators.newline());
        Component current = component;

        // Stops at null, or when the walk returns to the starting component, which is not printed
        // a second time.
        while ((current = focusTraversalPolicy.getComponentAfter(nearestRootContainer, current)) != null) {
            if (current == component) {
                break;
            }

            f.append("-> ").append(current).append(LineSeparators.newline());
        }

        return f.toString();
    }


    public static void installAWTEventLogger() {
        // MOUSE_EVENT_MASK covers presses, releases, clicks, entries and exits but not motion.
        // Each call adds one more logger.
        Toolkit.getDefaultToolkit().addAWTEventListener(new EventLogger(), AWTEvent.MOUSE_EVENT_MASK);
    }


    public static String describeTransferSupport(final TransferHandler.TransferSupport transferSupport) {
        // getDropAction and getUserDropAction are only valid for a drop, so transferSupport must
        // describe a drop. Only the component's simple class name is shown.
        return new StringBuilder("TransferSupport<Component=").append(transferSupport.getComponent().getClass().getSimpleName())
                .append(", action=").append(dropActionName(transferSupport.getDropAction()))
                .append(", userAction=").append(dropActionName(transferSupport.getUserDropAction()))
                .append(", drop=").append(transferSupport.isDrop())
                .append(">")
                .toString();
    }


    /**
     * Maps a single TransferHandler action constant to its name. Any other value, such as COPY
     * combined with LINK, falls through to unknown.
     */
    public static Object dropActionName(final int input) {
        switch (input) {
            case TransferHandler.NONE:
                return "NONE";
            case TransferHandler.COPY:
                return "COPY";
            case TransferHandler.MOVE:
                return "MOVE";
            case TransferHandler.COPY_OR_MOVE:
                return "COPY_OR_MOVE";
            case TransferHandler.LINK:
                return "LINK";
        }

        return "unknown";
    }


    public static FocusTraversalPolicy wrapFocusPolicy(final FocusTraversalPolicy wrappedPolicy, final Component initialFocusOwner) {
        // Only the wrapped policy is checked; initialFocusOwner is passed through unchecked.
        Preconditions.checkNotNull(wrappedPolicy);
        return new DelegatingFocusTraversalPolicy(wrappedPolicy, initialFocusOwner);
    }
}
