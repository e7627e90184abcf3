package de.lanteno.ui.action;

import de.lanteno.ui.keys.KeyboardShortcuts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds actions by their action name to a component: each action goes into the component's action
 * map under its name, and the key strokes that {@link KeyboardShortcuts} holds for that name go into
 * the input map of the given condition ({@link JComponent#WHEN_FOCUSED} unless told otherwise).
 */
public class ContextMenuBuilder {

    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final List<Runnable> undo = new ArrayList<>();
    private JComponent component;
    private int condition = JComponent.WHEN_FOCUSED;

    public ContextMenuBuilder() {
    }

    public static ContextMenuBuilder forComponent(JComponent component) {
        return forComponent(component, JComponent.WHEN_FOCUSED);
    }

    public static ContextMenuBuilder forComponent(JComponent component, int condition) {
        return new ContextMenuBuilder().bind(component, condition);
    }

    /** Sets the component and input map condition that {@link #install()} binds to. */
    public ContextMenuBuilder bind(JComponent component, int condition) {
        this.component = component;
        this.condition = condition;
        return this;
    }

    public ContextMenuBuilder put(String name, Action action) {
        actions.put(name, action);
        return this;
    }

    public ContextMenuBuilder add(String name, Action action) {
        return put(name, action);
    }

    public ContextMenuBuilder addItem(String name, Action action) {
        return put(name, action);
    }

    public ContextMenuBuilder addAction(String name, Action action) {
        return put(name, action);
    }

    public ContextMenuBuilder bind(String name, Action action) {
        return put(name, action);
    }

    /** The action registered under the name, or null. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    public ContextMenuBuilder install() {
        return install(component, condition);
    }

    public ContextMenuBuilder build() {
        return install();
    }

    /** Binds the actions and their shortcuts to the component. */
    public ContextMenuBuilder install(final JComponent component, final int condition) {
        InputMap inputs = component.getInputMap(condition);
        for (Map.Entry<String, Action> entry : actions.entrySet()) {
            String name = entry.getKey();
            component.getActionMap().put(name, entry.getValue());
            for (KeyStroke stroke : KeyboardShortcuts.getInstance().keyStrokes(name)) {
                inputs.put(stroke, name);
                undo.add(() -> inputs.remove(stroke));
            }
            undo.add(() -> component.getActionMap().remove(name));
        }
        return this;
    }

    /** Removes the bindings made by install. */
    public void close() {
        undo.forEach(Runnable::run);
        undo.clear();
    }
}
