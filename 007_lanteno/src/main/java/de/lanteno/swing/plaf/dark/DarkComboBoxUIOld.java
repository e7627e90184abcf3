/*
 * Draws a JComboBox as one button showing the selected item's text, or a placeholder in light
 * italic when nothing is selected, and lists the model's items as checkbox menu items in a popup
 * menu tied together by a ButtonGroup. installUI builds the button and popup, picks the renderer
 * and placeholder, and wires listeners; model data events and placeholder changes reach refresh
 * through UpdateHandler, which rebuilds the items, marks the selected one and sets the button
 * text. Item texts come from the combo's renderer, which must return a JLabel or a SeparatorPanel
 * wrapping one. setPopupVisible places the popup so the selected item's text lies over the
 * button's text, and paint sizes the button to the combo and paints it.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.lanteno.swing.ThreadChecks;
import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.SeparatorPanel;
import de.lanteno.swing.SeparatorPosition;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.button.ButtonLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Set;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.synth.SynthLookAndFeel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combo box UI that shows the selection in a button and the items in a popup menu.
 */
public class DarkComboBoxUIOld extends ComboBoxUI {

    private static final Logger LOGGER = LoggerFactory.getLogger(DarkComboBoxUIOld.class);

    /**
     * Added to the popup's preferred width and subtracted from its x position, so the popup
     * reaches past the button's leading edge.
     */
    private static final int ARROW_WIDTH = 14;

    private static final int PADDING = 14;

    /**
     * Paints the whole combo: paint and the resize listener keep it the combo's size, and its
     * selected state is set while the popup opens.
     */
    JButton arrowButton;

    /**
     * Emptied and refilled by rebuildMenuItems on every refresh.
     */
    JPopupMenu popupMenu;
    JComboBox comboBox;

    /**
     * <p>The selected index as used by the
     * list selection things</p>
     */
    private int selectedIndex = -1;

    private ComboBoxModel model;

    /**
     * Only passed to the renderer as the list argument; it is never shown.
     */
    private JList listBox = new JList();

    /**
     * One instance serves as list data listener on the current model and as property listener for
     * the placeholder key; uninstallUI removes both registrations.
     */
    private UpdateHandler updateHandler = new UpdateHandler(this);

    /**
     * Shown when nothing is selected, and added to the potential texts when the model holds a null
     * item.
     */
    private String placeholder = "";

    /**
     * Replaced on every rebuild so only current items belong to it; it keeps at most one item
     * selected.
     */
    private ButtonGroup buttonGroup;

    /**
     * Kept in fields so uninstallUI can remove the very instances that installListeners added.
     */
    private FocusListener focusListener;
    private KeyListener keyListener;
    private MouseListener mouseListener;
    private ItemListener itemListener;
    private PropertyChangeListener enabledListener;
    private PropertyChangeListener modelListener;
    private PropertyChangeListener rendererListener;
    private PropertyChangeListener styleClassListener;
    private ComponentListener componentListener;

    /**
     * SynthComboBox instances are handed to the Synth look and feel; every other combo gets a new
     * instance of this UI.
     */
    public static ComponentUI createUI(JComponent comboBox) {
        if (comboBox instanceof SynthComboBox) {
            return SynthLookAndFeel.createUI(comboBox);
        }
        return new DarkComboBoxUIOld();
    }

    /**
     * Only index 0 has a child, the popup menu.
     */
    @Override
    public Accessible getAccessibleChild(JComponent component, int index) {
        if (index == 0) {
            return popupMenu;
        } else {
            return null;
        }
    }

    private class UpdateHandler implements PropertyChangeListener, ListDataListener {
        final DarkComboBoxUIOld owner;

        UpdateHandler(DarkComboBoxUIOld owner) {
            this.owner = owner;
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            this.owner.refresh();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            this.owner.refresh();
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            // ignore events without a valid start index
            if (e.getIndex0() >= 0) {
                this.owner.refresh();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            this.owner.handlePlaceholderChange(e);
        }

    }

    @Override
    public void installUI(JComponent comboBox) {

        this.comboBox = (JComboBox) comboBox;
        this.comboBox.setLightWeightPopupEnabled(false);
        // Button and popup must exist before refresh and the listeners, which use both.
        this.arrowButton = createArrowButton();
        this.popupMenu = createPopupMenu();

        // Kept in a field so the model listener can detach from this exact model when the combo's
        // model is swapped.
        model = this.comboBox.getModel();
        model.addListDataListener(this.updateHandler);

        // resolve renderer
        if (this.comboBox.getRenderer() == null || this.comboBox.getRenderer() instanceof UIResource) {
            // A custom renderer set by the application is kept, but it must yield JLabel
            // components or getComponentText throws.
            this.comboBox.setRenderer(createRenderer());
        }

        // A non-null client property is used via toString; null falls back to the resource text,
        // the same rule as handlePlaceholderChange.
        Object placeholderProperty = this.comboBox.getClientProperty("de.lanteno.ui.placeholder");
        this.placeholder = placeholderProperty == null ? SwingResources.getText("ComboBox.placeholder") : placeholderProperty.toString();

        configureArrowButton();
        installPopupListeners();
        installListeners();
        this.comboBox.addPropertyChangeListener("de.lanteno.ui.placeholder", this.updateHandler);

        // Runs last so the first menu and display text use the chosen renderer and placeholder.
        refresh();

    }

    protected void installListeners() {

        // Repaints on both focus changes because the button reports the combo's focus as its own.
        this.comboBox.addFocusListener(focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                comboBox.repaint();
            }

            @Override
            public void focusLost(FocusEvent e) {
                comboBox.repaint();
            }

        });

        // Space, down and up flip the button's selected state and ask for the popup;
        // setPopupVisible returns at once for false, so only the opening path acts, and it
        // unselects the button again.
        this.comboBox.addKeyListener(keyListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    // On a disabled combo the key is left unconsumed for other handlers.
                    if (!comboBox.isEnabled()) return;
                    e.consume();
                    boolean selected = ! arrowButton.isSelected();
                    arrowButton.setSelected(selected);
                    setPopupVisible(comboBox, selected);
                    comboBox.repaint();
                }
            }
        });

        this.comboBox.addMouseListener(mouseListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (!DarkComboBoxUIOld.this.comboBox.isEnabled()) return;
                // Only the left button opens the popup, and focus is requested first so the combo
                // draws as focused.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    comboBox.requestFocusInWindow();
                    arrowButton.setSelected(true);
                    setPopupVisible(comboBox, true);
                    comboBox.repaint();
                }
            }
        });

        // Reacts to SELECTED events, and to any event once the model selection is null, so
        // deselecting to nothing also updates; paint then recomputes the shown text.
        this.comboBox.addItemListener(itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED || model.getSelectedItem() == null) {
                highlightSelectedItem();
                comboBox.repaint();
            }
        });

        this.comboBox.addPropertyChangeListener("enabled", enabledListener = e -> {
            arrowButton.setEnabled(comboBox.isEnabled());
        });

        // Detaches from the old model before switching, so it can no longer trigger refresh, then
        // rebuilds from the new one.
        this.comboBox.addPropertyChangeListener("model", modelListener = e -> {
            model.removeListDataListener(updateHandler);
            model = this.comboBox.getModel();
            model.addListDataListener(updateHandler);
            refresh();
            comboBox.repaint();
        });

        // Item texts come from the renderer, so a new renderer needs a full rebuild.
        this.comboBox.addPropertyChangeListener("renderer", rendererListener = e -> {
            refresh();
        });

        // A BUTTON_BAR combo turns non-opaque; the button drops all its style classes and takes
        // the combo's plus POPUP, e.g. a combo with {BUTTON_BAR} gives the button {BUTTON_BAR,
        // POPUP}.
        this.comboBox.addPropertyChangeListener("de.lanteno.ui.styleClass", styleClassListener = e -> {
            comboBox.setOpaque(!StyleClasses.getStyleClasses(comboBox).contains(StyleClass.BUTTON_BAR));
            Set<StyleClass> pulldownStyles = Sets.newHashSet(StyleClasses.getStyleClasses(comboBox));
            pulldownStyles.add(StyleClass.POPUP);
            StyleClasses.removeStyleClasses(arrowButton, StyleClasses.getStyleClasses(arrowButton).toArray(new StyleClass[0]));
            StyleClasses.addStyleClasses(arrowButton, pulldownStyles.toArray(new StyleClass[pulldownStyles.size()]));

            refreshDisplay();
        });

        // Keeps the painting button the combo's size and marks the popup for relayout.
        this.comboBox.addComponentListener(componentListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent componentEvent) {
                arrowButton.setSize(comboBox.getSize());
                comboBox.repaint();
                popupMenu.invalidate();
            }
        });

    }

    /**
     * The button's focus state follows the combo, since the combo, not the button, takes keyboard
     * focus.
     */
    protected JButton createArrowButton() {
        JButton button = new JButton() {
            @Override
            public boolean hasFocus() {
                return comboBox.hasFocus();
            }
        };
        StyleClasses.addStyleClasses(button, StyleClass.POPUP);
        return button;
    }

    /**
     * Text sits at the leading edge, and a click on the button opens the popup.
     */
    protected void configureArrowButton() {
        if (arrowButton != null) {
            arrowButton.setHorizontalAlignment(SwingConstants.LEADING);
            arrowButton.setHorizontalTextPosition(SwingConstants.LEADING);
            arrowButton.addActionListener(createActionListener());
        }
    }

    protected JPopupMenu createPopupMenu() {
        return new JPopupMenu(){
            @Override
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                // Width is at least the button's, then widened by ARROW_WIDTH: a menu preferring
                // 80 px beside a 120 px button gets 134; one preferring 150 gets 164.
                if (dim.width <= arrowButton.getWidth()) {
                    dim.width = arrowButton.getWidth();
                }
                // make it a little wider than the arrow button
                dim.width += ARROW_WIDTH;
                return dim;
            }

            @Override
            public Dimension getMinimumSize() {
                // the minimum size is the preferred size of the plain popup menu
                return  super.getPreferredSize();
            }

        };
    }

    protected void installPopupListeners() {
        if (popupMenu != null) {

            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

                // Unselects the button whenever the popup closes, however it was closed.
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    if (arrowButton != null) {
                        arrowButton.setSelected(false);
                    }
                }

                @Override public void popupMenuCanceled(PopupMenuEvent e) {}
            });
        }
    }

    /**
     * Marked as UIResource, so a later installUI replaces it rather than keeping it as a custom
     * renderer.
     */
    protected ListCellRenderer createRenderer() {
        return new BasicComboBoxRenderer.UIResource();
    }

    /**
     * A null value shows the placeholder in light italic gray; any other value shows as is in
     * regular light gray.
     */
    private void updateDisplayText(String value) {
        String displayText;
        if (value == null) {
            displayText = this.placeholder;
            arrowButton.setFont(ThemeConstants.FONT_LIGHT_ITALIC);
            arrowButton.setForeground(ThemeConstants.LIGHT_GRAY_MEDIUM);
        } else {
            displayText = value;
            arrowButton.setFont(ThemeConstants.FONT_REGULAR);
            arrowButton.setForeground(ThemeConstants.LIGHT_GRAY);
        }
        // set only if changed
        if (!arrowButton.getText().equals(displayText)) {
            arrowButton.setText(displayText);
            // the size of the combo may change with the text
            this.comboBox.revalidate();
        }
    }

    /**
     * Removes each combo listener installUI added, using the stored instances, from the model held
     * at that moment.
     */
    @Override
    public void uninstallUI(JComponent comboBox) {
        super.uninstallUI(comboBox);
        this.model.removeListDataListener(updateHandler);
        this.comboBox.removePropertyChangeListener("de.lanteno.ui.placeholder", updateHandler);
        this.comboBox.removeFocusListener(focusListener);
        this.comboBox.removeKeyListener(keyListener);
        this.comboBox.removeMouseListener(mouseListener);
        this.comboBox.removeItemListener(itemListener);
        this.comboBox.removePropertyChangeListener("enabled", enabledListener);
        this.comboBox.removePropertyChangeListener("model", modelListener);
        this.comboBox.removePropertyChangeListener("renderer", rendererListener);
        this.comboBox.removePropertyChangeListener("de.lanteno.ui.styleClass", styleClassListener);
        this.comboBox.removeComponentListener(componentListener);
    }

    /**
     * Reads the client property again instead of the event's value, with the same fallback as
     * installUI, then refreshes so the button and potential texts pick it up.
     */
    protected void handlePlaceholderChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if ("de.lanteno.ui.placeholder".equals(property)) {
            Object placeholderProperty = this.comboBox.getClientProperty("de.lanteno.ui.placeholder");
            this.placeholder = placeholderProperty == null ? SwingResources.getText("ComboBox.placeholder") : placeholderProperty.toString();
            refresh();
        }
    }

    /**
     * <p>If text items or item state changes, this triggers an update of the following things:<p>
     *
     *
     * <ul>
     *     <li>rebuilding the popup menu items</li>
     *     <li>highlighting a selected item if necessary</li>
     *     <li>updating the current display value</li>
     * </ul>
     */
    final void refresh() {
        // Order matters: the menu must be rebuilt before highlighting, which looks items up by
        // index, and pack afterwards resizes the popup to the new items.
        rebuildMenuItems();
        highlightSelectedItem();
        updateDisplayValue();
        popupMenu.pack();
    }

    /**
     * <p>Refreshes the UI with a focus on the button area.
     * This is not needed when rebuilding the popup menu items.<p>
     */
    private void refreshDisplay() {
        // Highlights and relays out without rebuilding the menu, used when only the style changes.
        highlightSelectedItem();
        // relayout due to possible size changes
        comboBox.revalidate();
        // repaint due to possible color changes
        comboBox.repaint();
    }

    /**
     * <p>Rebuilds the pop-up menu items by removing all items and then adding them
     * new.</p>
     *
     * <p>All non-empty item texts (and the placeholder, if a null item exists) are
     * stored in the button's "potentialText" client property.</p>
     */
    private void rebuildMenuItems() {
        // A fresh group per rebuild, so removed items do not remain in the previous one.
        buttonGroup = new ButtonGroup();
        popupMenu.removeAll();
        ArrayList<String> potentialTexts = new ArrayList<>();
        boolean foundNull = false;
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            // default: not selected
            Component renderedComponent = getRendererComponent(item, false, i);
            // Throws IllegalStateException when the renderer gives neither a JLabel nor a
            // SeparatorPanel wrapping one.
            String itemText = getComponentText(renderedComponent);
            // Items with empty text still get a menu item but add no potential text; a null item
            // only sets the flag.
            if (Strings.isNullOrEmpty(itemText)) {
                // will be the display value
                if (item == null) {
                    foundNull = true;
                }
            } else {
                // potential display value
                potentialTexts.add(itemText);
            }
            boolean separatorNeeded = false;
            // A SeparatorPanel at BEFORE puts a separator ahead of the item; any other position
            // puts one after it.
            if (renderedComponent instanceof SeparatorPanel) {
                if (((SeparatorPanel) renderedComponent).getPosition() == SeparatorPosition.BEFORE) {
                    popupMenu.add(new JPopupMenu.Separator());
                } else {
                    separatorNeeded = true;
                }
            }
            // Each item's action selects the model element captured for it in this loop.
            JMenuItem menuItem = new JCheckBoxMenuItem(itemText);
            menuItem.addActionListener(e -> {
                comboBox.setSelectedItem(item);
            });
            buttonGroup.add(menuItem);
            popupMenu.add(menuItem);
            if (separatorNeeded) {
                popupMenu.add(new JPopupMenu.Separator());
            }
        }
        // Only a null item together with a non-empty placeholder adds it; items [null, "A"]
        // rendering "" and "A" give ["A", placeholder].
        if (foundNull && !Strings.isNullOrEmpty(placeholder)) {
            potentialTexts.add(placeholder);
        }
        // Published on the button as a String array under this client property key.
        arrowButton.putClientProperty("de.lanteno.ui.potentialText", potentialTexts.toArray(new String[potentialTexts.size()]));
    }

    /**
     * <p>Highlights the selected item inside the menu.
     * Called after rebuilding the menu items and on selection or style changes.
     */
    private void highlightSelectedItem() {
        // When the selection is found, selecting its menu item lets the ButtonGroup deselect the
        // one before; when not found, the previous mark stays.
        selectedIndex = indexOfItem(model.getSelectedItem());
        if (selectedIndex != -1) {
            Component menuItem = menuItemAt(selectedIndex);
            if (menuItem instanceof JMenuItem) {
                ((JMenuItem) menuItem).setSelected(true);
            }
        }
    }

    /**
     * <p>Updates the display value if needed.<p>
     *
     * <p>If no item is selected then the placeholder is used as the display value.</p>
     */
    private void updateDisplayValue() {
        // Also updates selectedIndex, which setPopupVisible relies on to place and preselect the
        // popup.
        Object selectedItem = model.getSelectedItem();
        selectedIndex = indexOfItem(selectedItem);
        if (selectedIndex != -1) {
            // A selected null item rendering empty text yields null from getItemText, so the
            // placeholder is shown.
            updateDisplayText(getItemText(selectedItem, false, -1));
        } else {
            // A value typed into an editable combo is absent from the model but still shown; every
            // other unmatched selection shows the placeholder.
            if (comboBox.isEditable() && selectedItem != null) {
                updateDisplayText(getItemText(selectedItem, false, -1));
            } else {
                updateDisplayText((String) null);
            }
        }
    }

    /**
     * <p>Updates the menu items text without rebuilding them completely.</p>
     */
    private void updateMenuItemTexts() {
        // The menu items without the separators, so the model index is used as is.
        MenuElement[] menuItems = popupMenu.getSubElements();
        // Refreshes labels in place, since renderer output can change without any model event.
        for (int i = 0; i < model.getSize(); i++) {
            // default: not selected
            Component renderedComponent = getRendererComponent(model.getElementAt(i), false, i);
            if (renderedComponent instanceof SeparatorPanel) {
                renderedComponent = ((SeparatorPanel) renderedComponent).getContent();
            }
            // Guards against a menu holding fewer items than the model.
            if (menuItems.length > i) {
                Component menuItemToUpdate = menuItems[i].getComponent();
                if (menuItemToUpdate != null && menuItemToUpdate instanceof JMenuItem) {
                    ((JMenuItem) menuItemToUpdate).setText(getComponentText(renderedComponent));
                }
            }
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        // The combo takes the size the button wants for its current text.
        return arrowButton.getPreferredSize();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        // Recomputes the shown text on every paint; updateDisplayText skips unchanged text, so
        // this costs no relayout.
        ThreadChecks.assertEventDispatchThread();
        updateDisplayValue();
        Dimension size = c.getSize();
        if (size.width != arrowButton.getWidth() ||
                size.height != arrowButton.getHeight()) {
            arrowButton.setSize(size);
        }

        // The combo has no child for the button; it is painted straight into the combo's graphics.
        arrowButton.paint(g);
    }

    @Override
    public void setPopupVisible(JComboBox c, boolean v) {
        // Hiding is never done here: false, a disabled combo or an empty model return without
        // effect.
        if (!v || !c.isEnabled()) {
            return;
        }
        if (model.getSize() == 0) {
            // nothing to show
            return;
        }

        updateMenuItemTexts();

        // Unselected before showing; the popup's close listener also unselects it.
        arrowButton.setSelected(false);
        c.repaint();

        // set size after layout update was triggered
        Dimension prefSize = popupMenu.getPreferredSize();
        // Sizing and laying out first gives the items real locations to read below.
        popupMenu.setSize(prefSize);
        popupMenu.doLayout();

        // 1. find submenu item at selected index (if we have none then take the first one)
        MenuElement[] subElements = popupMenu.getSubElements();
        int dXParentMenu = 0;
        int dYParentMenu = 0;
        // With no selection the first item is aligned over the button instead.
        int selectedSubMenu = selectedIndex >= 0 ? selectedIndex : 0;
        if (selectedSubMenu >= 0 && subElements.length > selectedSubMenu) {
            Component subItem = subElements[selectedSubMenu].getComponent();
            Insets parentInsets;
            if (subItem instanceof JComponent) {
                parentInsets = ((JComponent) subItem).getInsets();
            } else {
                // Non-Swing items fall back to the default insets.
                parentInsets = LayoutConstants.DEFAULT_INSETS;
            }
            Point locationInParent = subItem.getLocation();

            // The item's content offset inside the popup; shifting by its negative puts the item's
            // text over the button's text. An item at y=24 with a top inset of 2 moves the popup
            // up 26 px, before the button's text offset is added.
            dXParentMenu = locationInParent.x + parentInsets.left;
            dYParentMenu = locationInParent.y + parentInsets.top;
        }

        // Text bounds of the button's label, used to line up the item's text with it.
        ButtonLayout arrowInfo = DarkButtonUI.geometryOf(arrowButton);
        double dPopdownY = arrowInfo.textBounds.y;

        // 2. place the selected item over the button
        //    - if the popup would end below the screen then move it up
        double dWindowHeight = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        // With the item's text 26 px down and the button's text 6 px down, the shift is -20, so
        // the popup starts 20 px above the button's top.
        int popupShiftY = (int) (-dYParentMenu + dPopdownY);
        // The popup's bottom edge is converted to screen coordinates to test it against the screen
        // height.
        Point popupLocationLowerLeft = new Point(0, arrowButton.getY() + popupShiftY + prefSize.height);
        SwingUtilities.convertPointToScreen(popupLocationLowerLeft, c);
        // With an item offset of 8 and button text at x 10 on a button at x 0, the popup's x is 0
        // - 8 - 14 + 10 = -12.
        int popupShiftX = -dXParentMenu - ARROW_WIDTH;
        int popupX = arrowButton.getX() + popupShiftX + arrowInfo.textBounds.x;
        int popupY = arrowButton.getY() + popupShiftY;
        if (popupLocationLowerLeft.y > dWindowHeight) {
            // When the popup would run off the bottom of the screen, its bottom is aligned with
            // the combo's bottom instead.
            popupY = c.getHeight() - prefSize.height;
        }

        // resetting selection to selected item at showup
        if (buttonGroup != null) {
            // The group mark is reset to the model's selection each time the popup opens, dropping
            // any earlier mark.
            if (selectedIndex != -1) {
                Component itemComponent = menuItemAt(selectedIndex);
                if (itemComponent instanceof AbstractButton) {
                    buttonGroup.setSelected(((AbstractButton) itemComponent).getModel(), true);
                }
            } else {
                buttonGroup.clearSelection();
            }
        }

        popupMenu.show(c, popupX, popupY);
        if (selectedIndex != -1) {
            // Puts the menu selection on the selected item so keyboard navigation starts there;
            // popup sub-elements exclude separators, so the model index matches.
            MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{popupMenu, popupMenu.getSubElements()[selectedIndex]});
        }
    }

    @Override
    public boolean isPopupVisible(JComboBox c) {
        return popupMenu.isVisible();
    }

    @Override
    public boolean isFocusTraversable(JComboBox c) {
        return true;
    }

    private ActionListener createActionListener() {
        return e -> setPopupVisible(comboBox, true);
    }

    /**
     * <p>Returns the menu item for the given model index, skipping separators.</p>
     */
    private Component menuItemAt(int index) {
        // The post-decrement runs only for menu items, as && short-circuits: for [separator,
        // item0, item1], index 1 returns item1; no match gives null.
        for (Component component : popupMenu.getComponents()) {
            if (component instanceof JMenuItem && index-- == 0) {
                return component;
            }
        }
        return null;
    }

    /**
     * <p>Null-safe lookup of an item's index in the model.</p>
     */
    private int indexOfItem(Object item) {
        for(int i = 0; i < model.getSize(); i++) {
            Object current = model.getElementAt(i);
            // A null argument matches only a null element, by identity; otherwise equals decides,
            // and the first match wins among duplicates.
            if ((item == null || current == null) && item == current) {
                return i;
            } else if (current != null && current.equals(item)) {
                return i;
            }
        }

        return -1;

    }

    private String getItemText(Object item, boolean hasFocus, int index) {
        String s = getComponentText(getRendererComponent(item, hasFocus, index));
        // Empty text counts as no value only for a null item, so the placeholder is shown; a
        // non-null item with empty text keeps "".
        if (Strings.isNullOrEmpty(s) && item == null) s = null;
        return s;
    }

    /**
     * <p>Evaluates the text for a given renderer component. It will unwrap
     * a given secondary label first which is the case when we are dealing with
     * a separator as well as a label.</p>
     *
     * @param cellRendererComponent comes from {@link #getRendererComponent(Object, boolean, int)}
     * @return the text from the primary label text component
     */
    private String getComponentText(Component cellRendererComponent) {
        // A SeparatorPanel is unwrapped to its content before looking for the label.
        if (cellRendererComponent instanceof SeparatorPanel) {
            cellRendererComponent = ((SeparatorPanel) cellRendererComponent).getContent();
        }
        if (cellRendererComponent instanceof JLabel) {
            return ((JLabel) cellRendererComponent).getText();
        } else {
            throw new IllegalStateException("this UI only supports JLabel-based custom renderers for comboboxes");
        }
    }

    /**
     * Renders an item with the combo box renderer.
     *
     * @param item          to render
     * @param isSelected    true if the item is currently selected
     * @param currentIndex  the menu item position of this item
     * @return              renderer component
     */
    private Component getRendererComponent(Object item, boolean isSelected, int currentIndex) {
        // Items are always rendered without cell focus, using the hidden list as the renderer's
        // list.
        boolean cellHasFocus = false;
        return comboBox.getRenderer().getListCellRendererComponent(listBox, item, currentIndex, isSelected, cellHasFocus);
    }

}
