package de.lanteno.swing;

import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import de.lanteno.base.CacheRecord;
import de.lanteno.swing.util.MnemonicParser;
import de.lanteno.swing.util.MnemonicText;

/**
 * Builds menus and popup menus out of header labels and indented items. All styling is attached as
 * style classes.
 */
public class MenuBuilder {

    public static JMenu createMenu(String name) {
        return createMenu(name, true);
    }

    /**
     * The menu text, mnemonic key and underlined index all come from one MnemonicParser result;
     * parseMnemonic is passed through unchanged.
     */
    public static JMenu createMenu(String name, boolean parseMnemonic) {
        MnemonicText parsed = MnemonicParser.parse(name, parseMnemonic);
        JMenu menu = new JMenu(parsed.text);
        menu.setMnemonic(parsed.mnemonic);
        menu.setDisplayedMnemonicIndex(parsed.mnemonicIndex);

        return menu;
    }

    public static JMenu createMenu(Action menuAction) {
        return createMenu(menuAction, true);
    }

    /**
     * The action's "Name" value is parsed, and its text replaces the text ActionMenu took from the
     * action. The cast throws if that value is not a String.
     */
    public static JMenu createMenu(Action menuAction, boolean parseMnemonic) {
        JMenu menu = new ActionMenu(menuAction);
        String menuName = (String) menuAction.getValue("Name");
        MnemonicText parsed = MnemonicParser.parse(menuName, parseMnemonic);
        menu.setText(parsed.text);
        menu.setMnemonic(parsed.mnemonic);
        menu.setDisplayedMnemonicIndex(parsed.mnemonicIndex);
        return menu;
    }

    /**
     * The header is a plain label, not a menu item, so it cannot be selected. MENU_HEADER lets the
     * style layer center it.
     */
    public static JLabel createMenuHeader(String header) {
        JLabel headerLabel = new JLabel(header);
        StyleClassUtils.addStyleClasses(headerLabel, StyleClass.MENU_HEADER);
        return headerLabel;
    }

    /**
     * Every item added through this class gets INDENT_1, so it sits indented under its header.
     */
    public static JMenuItem addItem(JPopupMenu menu, String itemLabel) {
        JMenuItem item = menu.add(itemLabel);
        StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
        return item;
    }

    public static JMenuItem addItem(JPopupMenu menu, Action itemAction) {
        JMenuItem item = menu.add(itemAction);
        StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
        return item;
    }

    public static JMenuItem addItem(JPopupMenu menu, JMenuItem menuItem) {
        JMenuItem item = menu.add(menuItem);
        StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
        return item;
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param groupLabel the name of the group
     * @param menuItems the menu items to add to the menu after the group label
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, String groupLabel, JMenuItem... menuItems) {
        return addItemGroup(menu, false, groupLabel, menuItems);
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param noSeparator if true, no separator will be added to the menu
     * @param groupLabel the name of the group
     * @param menuItems the menu items to add to the menu after the group label
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, boolean noSeparator, String groupLabel, JMenuItem... menuItems) {
        // Menu order is header, then the items in argument order, then a separator unless
        // noSeparator is set. With no items, only the header and optional separator are added.
        JLabel groupLabelItem = createMenuHeader(groupLabel);
        menu.add(groupLabelItem);
        for (JMenuItem menuItem : menuItems) {
            menu.add(menuItem);
            StyleClassUtils.addStyleClasses(menuItem, StyleClass.INDENT_1);
        }
        if (!noSeparator) {
            menu.addSeparator();
        }
        return CacheRecord.of(groupLabelItem, menuItems);
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param groupLabel the name of the group
     * @param menuItems the menu items to add to the menu after the group label
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, String groupLabel, String... menuItems) {
        return addItemGroup(menu, false, groupLabel, menuItems);
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param noSeparator if true, no separator will be added to the menu
     * @param groupLabel the name of the group
     * @param menuItems the menu items to add to the menu after the group label
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, boolean noSeparator, String groupLabel, String... menuItems) {
        JLabel groupLabelItem = createMenuHeader(groupLabel);
        menu.add(groupLabelItem);
        // Unlike the JMenuItem overload, the menu creates the items from the strings. They are
        // collected in argument order.
        JMenuItem[] menuItemObjects = new JMenuItem[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            String menuItem =  menuItems[i];
            JMenuItem menuItemObject = menu.add(menuItem);
            StyleClassUtils.addStyleClasses(menuItemObject, StyleClass.INDENT_1);
            menuItemObjects[i] = menuItemObject;
        }
        if (!noSeparator) {
            menu.addSeparator();
        }
        return CacheRecord.of(groupLabelItem, menuItemObjects);
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param groupLabel the name of the group
     * @param menuItems the menu items to add to the menu after the group label
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, String groupLabel, Action... menuItems) {
        return addItemGroup(menu, false, groupLabel, menuItems);
    }

    /**
     * Add a group of menu items with a group label.
     * @param menu the menu to add the group to
     * @param noSeparator if true, no separator will be added to the menu
     * @param groupLabel the group label
     * @param menuItems the menu items
     * @return the label of the new group and the added menu items
     */
    public static CacheRecord<JLabel, JMenuItem[]> addItemGroup(JPopupMenu menu, boolean noSeparator, String groupLabel, Action... menuItems) {
        JLabel groupLabelItem = createMenuHeader(groupLabel);
        menu.add(groupLabelItem);
        JMenuItem[] menuItemObjects = new JMenuItem[menuItems.length];
        for (int i = 0; i < menuItems.length; i++) {
            Action menuItem =  menuItems[i];
            // menu.add(Action) builds the item from the action, so its text and enabled state
            // follow the action.
            JMenuItem menuItemObject = menu.add(menuItem);
            StyleClassUtils.addStyleClasses(menuItemObject, StyleClass.INDENT_1);
            menuItemObjects[i] = menuItemObject;
        }
        if (!noSeparator) {
            menu.addSeparator();
        }
        return CacheRecord.of(groupLabelItem, menuItemObjects);
    }

    /**
     * Add a group of checkbox menu items with a group label.
     * @param menu the menu to add the group to
     * @param label the name of the group
     * @param itemLabels the menu item labels to add to the menu after the group label
     * @return the group label and the checkbox menu items
     */
    public static CacheRecord<JLabel, JCheckBoxMenuItem[]> addCheckBoxGroup(JPopupMenu menu, String label, String... itemLabels) {
        return addCheckBoxGroup(menu, false, label, itemLabels);
    }

    /**
     * Add a group of checkbox menu items with a group label.
     * @param menu the menu to add the group to
     * @param noSeparator if true, no separator will be added to the menu
     * @param label the name of the group
     * @param itemLabels the menu item labels to add to the menu after the group label
     * @return the group label and the checkbox menu items
     */
    public static CacheRecord<JLabel, JCheckBoxMenuItem[]> addCheckBoxGroup(JPopupMenu menu, boolean noSeparator, String label, String... itemLabels) {
        JLabel groupLabel = MenuBuilder.createMenuHeader(label);
        menu.add(groupLabel);
        JCheckBoxMenuItem[] modeItems = new JCheckBoxMenuItem[itemLabels.length];
        for (int i = 0; i < itemLabels.length; i++) {
            String itemLabel = itemLabels[i];
            // Items made from a plain label start unselected.
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(itemLabel);
            menu.add(item);
            StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
            modeItems[i] = item;
        }
        if (!noSeparator) {
            menu.addSeparator();
        }
        return CacheRecord.of(groupLabel, modeItems);
    }

    /**
     * Add a group of checkbox menu items with a group label.
     * @param menu the menu to add the group to
     * @param label the name of the group
     * @param itemActions the menu item actions
     * @return the group label and the checkbox menu items
     */
    public static CacheRecord<JLabel, JCheckBoxMenuItem[]> addCheckBoxGroup(JPopupMenu menu, String label, Action... itemActions) {
        return addCheckBoxGroup(menu, false, label, itemActions);
    }

    /**
     * Add a group of checkbox menu items with a group label.
     * @param menu the menu to add the group to
     * @param noSeparator if true, no separator will be added to the menu
     * @param label the name of the group
     * @param itemActions the menu item actions
     * @return the group label and the checkbox menu items
     */
    public static CacheRecord<JLabel, JCheckBoxMenuItem[]> addCheckBoxGroup(JPopupMenu menu, boolean noSeparator, String label, Action... itemActions) {
        JLabel groupLabel = MenuBuilder.createMenuHeader(label);
        menu.add(groupLabel);
        JCheckBoxMenuItem[] modeItems = new JCheckBoxMenuItem[itemActions.length];
        for (int i = 0; i < itemActions.length; i++) {
            Action action = itemActions[i];
            // An item built from an action takes its selected state from the action's
            // SELECTED_KEY, when the action sets one.
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
            menu.add(item);
            StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
            modeItems[i] = item;
        }
        if (!noSeparator) {
            menu.addSeparator();
        }
        return CacheRecord.of(groupLabel, modeItems);
    }

    /**
     * The map's iteration order decides the item order, so an ordered map is needed for a stable
     * menu.
     */
    public static CacheRecord<JLabel, JCheckBoxMenuItem[]> addActionMapGroup(
            JPopupMenu jPopupMenu, boolean noSeparator, String label, Map<String, Action> uriActions) {
        JLabel groupLabel = MenuBuilder.createMenuHeader(label);
        jPopupMenu.add(groupLabel);
        // Sized from the entry set, so each entry fills exactly one slot.
        JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[uriActions.entrySet().size()];
        int i = 0;
        for (Map.Entry<String, Action> actionEntry : uriActions.entrySet()) {
            JCheckBoxMenuItem item = new ActionCheckBoxMenuItem(actionEntry.getKey(), actionEntry.getValue());
            StyleClassUtils.addStyleClasses(item, StyleClass.INDENT_1);
            jPopupMenu.add(item);

            items[i++] = item;
        }
        if (!noSeparator) {
            jPopupMenu.addSeparator();
        }
        return CacheRecord.of(groupLabel, items);
    }
}
