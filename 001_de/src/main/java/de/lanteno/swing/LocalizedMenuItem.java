/*
 * Menu item that takes its text, mnemonic and enabled state from its Action, and its keyboard
 * shortcuts from KeyboardShortcuts under an optional key. applyLocalizedText runs in the
 * constructor and again in addNotify, so the settings are applied again each time the item joins a
 * displayable hierarchy. The first usable shortcut becomes the menu accelerator. Any further ones
 * are bound in the window-focus input map to click the item.
 */
package de.lanteno.swing;

import de.lanteno.ui.keys.KeyStrokeShortcut;
import de.lanteno.ui.keys.KeyboardShortcuts;
import de.lanteno.ui.keys.Shortcut;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class LocalizedMenuItem extends JMenuItem {

    /**
     * Null means no shortcut lookup, so only the Action's values are applied.
     */
    @Nullable
    private final String key;

    public LocalizedMenuItem(@Nullable String key, @Nonnull Action action) {
        super(action);
        this.key = key;
        applyText();
    }

    public LocalizedMenuItem(Action action) {
        this(null, action);
    }

    static void applyLocalizedText(JMenuItem item, String key) {
        if (key != null) {
            applyAccelerators(item, KeyboardShortcuts.getInstance().shortcuts(key));
        }

        // A missing index becomes -1 and a missing key 0, and the mnemonic is applied only when
        // the index falls inside the current text; for example, index 2 needs a text of at least 3
        // characters.
        Integer mnemonicIndex =
            (Integer) item.getAction()
                          .getValue(javax.swing.Action.DISPLAYED_MNEMONIC_INDEX_KEY);
        if (mnemonicIndex == null) {
            mnemonicIndex = -1;
        }
        Integer mnemonicKey =
            (Integer) item.getAction().getValue(javax.swing.Action.MNEMONIC_KEY);
        if (mnemonicKey == null) {
            mnemonicKey = 0;
        }
        if (item.getText() != null) {
            if (mnemonicIndex >= 0 && mnemonicIndex < item.getText().length()) {
                item.setDisplayedMnemonicIndex(mnemonicIndex);
                item.setMnemonic(mnemonicKey);
            }
        }
        item.setEnabled(item.getAction().isEnabled());
    }

    private static void applyAccelerators(JMenuItem item,
                                          Shortcut[] shortcuts) {
        boolean haveAccelerator = false;
        List<Shortcut> additionalShortcuts = null;

        // Only KeyStrokeShortcut entries count, and a plain Enter is skipped. Example: [Enter,
        // Ctrl+S, Ctrl+Shift+S] sets Ctrl+S as the accelerator and binds Ctrl+Shift+S through
        // bindKeyStrokes.
        for (Shortcut shortcut : shortcuts) {
            if (shortcut instanceof KeyStrokeShortcut) {
                KeyStroke stroke = ((KeyStrokeShortcut) shortcut).keyStroke();
                if (!isEnterKeyStroke(stroke)) {
                    if (!haveAccelerator) {
                        item.setAccelerator(stroke);
                        haveAccelerator = true;
                    } else {
                        if (additionalShortcuts == null) {
                            additionalShortcuts = new ArrayList<>();
                        }
                        additionalShortcuts.add(shortcut);
                    }
                }
            }
        }

        if (additionalShortcuts != null) {
            bindKeyStrokes(item,
                           additionalShortcuts
                               .toArray(new Shortcut[additionalShortcuts.size()]));
        }
    }

    private static void bindKeyStrokes(JMenuItem item, Shortcut[] shortcuts) {
        // further shortcuts click the item while its window has the focus
        ComponentInputMap bindings = new ComponentInputMap(item);

        // Chaining the existing window-focus map as parent keeps its bindings working behind the
        // new ones.
        InputMap parent = item
            .getInputMap(WHEN_IN_FOCUSED_WINDOW);
        if (parent != null) {
            bindings.setParent(parent);
        }

        for (Shortcut shortcut : shortcuts) {
            if (shortcut instanceof KeyStrokeShortcut) {
                bindings.put(((KeyStrokeShortcut) shortcut).keyStroke(),
                             "doClick");
            }
        }
        item.setInputMap(WHEN_IN_FOCUSED_WINDOW, bindings);
    }

    private static boolean isEnterKeyStroke(KeyStroke stroke) {
        // Enter with any modifier, such as Ctrl+Enter, still counts as an accelerator.
        return stroke.getKeyCode() == KeyEvent.VK_ENTER &&
               stroke.getModifiers() == 0;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        applyText();
    }

    private void applyText() {
        applyLocalizedText(this, key);
    }
}
