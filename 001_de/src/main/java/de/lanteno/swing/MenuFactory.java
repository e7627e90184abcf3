/*
 * Builds Swing menus and fills popup menus with styled entries. The createMenu variants turn a
 * text, or an action's NAME, into a JMenu. That menu's text, mnemonic and displayed mnemonic index
 * all come from the MnemonicLabel that LocalizedString.toMnemonicLabel returns. The add* methods
 * append to a JPopupMenu and tag each entry with StyleClass.INDENT_1 through StyleClasses. The
 * group methods first add a MENU_HEADER label from createHeader, then the entries in order, then a
 * separator unless the group is marked last, and return the header together with the entries. Each
 * group method without a last flag delegates with last set to false.
 */
package de.lanteno.swing;

import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import de.lanteno.base.Pair;
import de.lanteno.swing.async.LocalizedString;
import de.lanteno.swing.async.MnemonicLabel;

public class MenuFactory {

    /**
     * Parses a mnemonic out of the text by default; use the two-argument form to pass false.
     */
    public static JMenu createMenu(final String text) {
        return createMenu(text, true);
    }

    /**
     * All three label parts come from one MnemonicLabel, so the shown text, the bound mnemonic key
     * and the underlined index stay consistent; parseMnemonic is passed on unchanged.
     */
    public static JMenu createMenu(final String text, final boolean parseMnemonic) {
        final MnemonicLabel mnemonicLabel = LocalizedString.toMnemonicLabel(text, parseMnemonic);
        final JMenu menu = new JMenu(mnemonicLabel.text);
        menu.setMnemonic(mnemonicLabel.mnemonic);
        menu.setDisplayedMnemonicIndex(mnemonicLabel.mnemonicIndex);
        return menu;
    }

    public static JMenu createMenu(final Action action) {
        return createMenu(action, true);
    }

    /**
     * The menu is built from the action first and its text is then overwritten with the parsed
     * label, so the parsed text replaces anything the NamedMenu constructor set. The action's NAME
     * value is cast to String, so a name of another type throws ClassCastException.
     */
    public static JMenu createMenu(final Action action, final boolean parseMnemonic) {
        final JMenu menu = new NamedMenu(action);
        final MnemonicLabel mnemonicLabel = LocalizedString.toMnemonicLabel((String) action.getValue(Action.NAME),
                parseMnemonic);
        menu.setText(mnemonicLabel.text);
        menu.setMnemonic(mnemonicLabel.mnemonic);
        menu.setDisplayedMnemonicIndex(mnemonicLabel.mnemonicIndex);
        return menu;
    }

    /**
     * Create a menu header.
     */
    public static JLabel createHeader(String title) {
        // The header is a plain JLabel, not a menu item; its look comes from the MENU_HEADER style
        // class stored on it through StyleClasses.
        final JLabel label = new JLabel(title);
        StyleClasses.addStyleClasses(label, StyleClass.MENU_HEADER);
        return label;
    }

    /**
     * Add a single item to the menu with indent styling.
     */
    public static JMenuItem addItem(final JPopupMenu menu, final String text) {
        // JPopupMenu.add(String) creates and appends a new JMenuItem with that text; INDENT_1 is
        // then merged into the item's style classes.
        final JMenuItem menuItem = menu.add(text);
        StyleClasses.addStyleClasses(menuItem, StyleClass.INDENT_1);
        return menuItem;
    }

    /**
     * Add a single action item to the menu with indent styling.
     */
    public static JMenuItem addItem(final JPopupMenu menu, final Action action) {
        // JPopupMenu.add(Action) builds the item from the action, so its text, icon and enabled
        // state follow the action.
        final JMenuItem menuItem = menu.add(action);
        StyleClasses.addStyleClasses(menuItem, StyleClass.INDENT_1);
        return menuItem;
    }

    /**
     * Add a single menu item to the menu with indent styling.
     */
    public static JMenuItem addItem(final JPopupMenu menu, final JMenuItem item) {
        // JPopupMenu.add(JMenuItem) appends and returns the given item itself, so the result is
        // the caller's own object.
        final JMenuItem menuItem = menu.add(item);
        StyleClasses.addStyleClasses(menuItem, StyleClass.INDENT_1);
        return menuItem;
    }

    /**
     * Add a group of menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addItemGroup(final JPopupMenu menu,
                                                         final String header,
                                                         final JMenuItem... items) {
        return addItemGroup(menu, false, header, items);
    }

    /**
     * Add a group of menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addItemGroup(final JPopupMenu menu,
                                                         final boolean last,
                                                         final String header,
                                                         final JMenuItem... items) {
        // The header goes in before the items and the separator after them, which fixes the
        // layout. An empty items array still yields a header and, unless last, a separator. Here
        // the style class is added after each item is placed in the menu.
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        for (JMenuItem item : items) {
            menu.add(item);
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, items);
    }

    /**
     * Add a group of text menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addTextGroup(final JPopupMenu menu,
                                                         final String header,
                                                         final String... texts) {
        return addTextGroup(menu, false, header, texts);
    }

    /**
     * Add a group of text menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addTextGroup(final JPopupMenu menu,
                                                         final boolean last,
                                                         final String header,
                                                         final String... texts) {
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        // The array is filled in step with the menu, so menuItems[i] is the item created for
        // texts[i]. Example: header "View" with texts "A" and "B" and last false appends four
        // components: the header label, items A and B, and a separator.
        final JMenuItem[] menuItems = new JMenuItem[texts.length];
        for (int i = 0; i < texts.length; i++) {
            final JMenuItem item = menu.add(texts[i]);
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
            menuItems[i] = item;
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, menuItems);
    }

    /**
     * Add a group of action menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addActionGroup(final JPopupMenu menu,
                                                           final String header,
                                                           final Action... actions) {
        return addActionGroup(menu, false, header, actions);
    }

    /**
     * Add a group of action menu items with a header.
     */
    public static Pair<JLabel, JMenuItem[]> addActionGroup(final JPopupMenu menu,
                                                           final boolean last,
                                                           final String header,
                                                           final Action... actions) {
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        // menuItems[i] is the item JPopupMenu.add built for actions[i], in the same order the
        // items appear in the menu.
        final JMenuItem[] menuItems = new JMenuItem[actions.length];
        for (int i = 0; i < actions.length; i++) {
            final JMenuItem item = menu.add(actions[i]);
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
            menuItems[i] = item;
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, menuItems);
    }

    /**
     * Add a group of checkbox menu items with a header.
     */
    public static Pair<JLabel, JCheckBoxMenuItem[]> addCheckBoxTextGroup(final JPopupMenu menu,
                                                                         final String header,
                                                                         final String... texts) {
        return addCheckBoxTextGroup(menu, false, header, texts);
    }

    /**
     * Add a group of checkbox menu items with a header.
     */
    public static Pair<JLabel, JCheckBoxMenuItem[]> addCheckBoxTextGroup(final JPopupMenu menu,
                                                                         final boolean last,
                                                                         final String header,
                                                                         final String... texts) {
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        final JCheckBoxMenuItem[] checkBoxMenuItems = new JCheckBoxMenuItem[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // JPopupMenu.add(String) would make a plain JMenuItem, so each checkbox item is
            // constructed here and added explicitly; it starts unselected.
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(texts[i]);
            menu.add(item);
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
            checkBoxMenuItems[i] = item;
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, checkBoxMenuItems);
    }

    /**
     * Add a group of checkbox menu items with a header.
     */
    public static Pair<JLabel, JCheckBoxMenuItem[]> addCheckBoxActionGroup(final JPopupMenu menu,
                                                                           final String header,
                                                                           final Action... actions) {
        return addCheckBoxActionGroup(menu, false, header, actions);
    }

    /**
     * Add a group of checkbox menu items with a header.
     */
    public static Pair<JLabel, JCheckBoxMenuItem[]> addCheckBoxActionGroup(final JPopupMenu menu,
                                                                           final boolean last,
                                                                           final String header,
                                                                           final Action... actions) {
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[actions.length];
        for (int i = 0; i < actions.length; i++) {
            // Building the checkbox from the action lets Swing take its text from the action, and
            // also its selected state through Action.SELECTED_KEY.
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(actions[i]);
            menu.add(item);
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
            items[i] = item;
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, items);
    }

    /**
     * Add a group of checkbox menu items with a header.
     */
    public static Pair<JLabel, JCheckBoxMenuItem[]> addCheckBoxMapGroup(final JPopupMenu menu,
                                                                        final boolean last,
                                                                        final String header,
                                                                        Map<String, Action> actions) {
        final JLabel headerLabel = MenuFactory.createHeader(header);
        menu.add(headerLabel);
        // The array is sized from the entry count and filled in the map's iteration order. The
        // item order in the menu and in the array therefore follows the Map implementation passed
        // in, for example insertion order for a LinkedHashMap. Each key goes to the
        // NamedCheckBoxMenuItem constructor alongside its action. Unlike the other group methods,
        // this one adds the style class before the item joins the menu, and it has no overload
        // without the last flag.
        final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[actions.entrySet().size()];
        int i = 0;
        for (Map.Entry<String, Action> entrySet : actions.entrySet()) {
            final NamedCheckBoxMenuItem item = new NamedCheckBoxMenuItem(entrySet.getKey(),
                    entrySet.getValue());
            StyleClasses.addStyleClasses(item, StyleClass.INDENT_1);
            menu.add(item);
            items[i++] = item;
        }
        if (!last) {
            menu.addSeparator();
        }
        return Pair.of(headerLabel, items);
    }
}
