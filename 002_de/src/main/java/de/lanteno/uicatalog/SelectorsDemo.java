package de.lanteno.uicatalog;

import de.lanteno.base.Holder;
import de.lanteno.base.Named2;
import de.lanteno.swing.ComboListModel;
import de.lanteno.swing.Size;
import de.lanteno.swing.ListRenderers;
import de.lanteno.swing.MenuFactory;
import de.lanteno.swing.PopupButton;
import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.SingleSelectionListModel;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;

/**
 * A collection of different combo boxes and popdown buttons.
 */
public class SelectorsDemo extends SampleSet {
    /**
     * Icons are loaded once, when the class is initialised, and shared by every popdown and button
     * built here.
     */
    private static final Icon cogIcon = SwingResources.getIcon("cog", Size.REGULAR,
            ThemeConstants.LIGHT_GRAY);
    private static final Icon expandIcon = SwingResources.getIcon("expand", Size.REGULAR,
            ThemeConstants.LIGHT_GRAY);

    public SelectorsDemo() {
        super("Selectors");

        // combo boxes
        addItem(SelectorsDemo::createComboBox, "Combo Box");
        addItem(SelectorsDemo::createDisabledComboBox, "Disabled");
        addItem(SelectorsDemo::createCustomRendererComboBox, "With Custom Renderer");
        addItem(SelectorsDemo::createSeparatorComboBox, "With Separator");
        // Same factory as the row above; only the layout constraints passed for this row differ.
        addItem(SelectorsDemo::createSeparatorComboBox, "With Separator, Fixed Width",
                minWidthConstraints(3));
        addItem(SelectorsDemo::createChangingModelPanel, "Changing Model");
        addItem(SelectorsDemo::createChangingRendererPanel, "Changing Renderer");
        addItem(SelectorsDemo::createEditablePanel, "Editable");
        // Button bar rows grow horizontally so the panel's leading push can move the bar to the
        // right edge.
        addItem(SelectorsDemo::createButtonBarComboBoxes, "Button Bar", growXConstraints());

        // popdowns
        addItem(SelectorsDemo::createNestedPopdown, "Nested Popdown");
        addItem(SelectorsDemo::createFlatPopdown, "Flat");
        addItem(SelectorsDemo::createFlatCheckboxPopdown, "Flat, Checkboxes");
        addItem(SelectorsDemo::createFlatMixedPopdown, "Flat, Mixed");
        addItem(SelectorsDemo::createNakedIconPopdown, "Naked, Icon");
        addItem(SelectorsDemo::createNakedTextPopdown, "Naked, Text");
        addItem(SelectorsDemo::createButtonBarPopdowns, "Button Bar", growXConstraints());

        // mixed button bar
        addItem(SelectorsDemo::createMixedButtonBar, "Mixed Button Bar", growXConstraints());

        // slider
        addItem(SelectorsDemo::createSlider, "Slider");
    }

    /**
     * Creates a simple combo box with a model without separator.
     *
     * @return Returns a combo box.
     */
    public static JComboBox<String> createComboBox() {
        // create model
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        // The leading null is a "no selection" entry; any renderer for this model has to handle
        // null.
        listModel.addAll(Arrays.asList(null, "Option A", "Option B", "Option C"));
        // create combo box
        JComboBox<String> jComboBox = new JComboBox<>();
        jComboBox.setModel(listModel);
        return jComboBox;
    }

    /**
     * Creates a simple disabled combo box.
     *
     * @return Returns a disabled combo box.
     */
    public static JComboBox<String> createDisabledComboBox() {
        // create model
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        listModel.addAll(Arrays.asList("Option A", "Option B", "Option C"));
        // create combo box
        JComboBox<String> jComboBox = new JComboBox<>();
        jComboBox.setModel(listModel);
        // Selects the first option before disabling, so the disabled box still shows a value and
        // not an empty field.
        jComboBox.setSelectedIndex(0);
        jComboBox.setEnabled(false);
        return jComboBox;
    }

    /**
     * Creates a simple combo box.
     * This combo box has a custom renderer.
     *
     * @return Returns a combo box.
     */
    public static JComboBox<String> createCustomRendererComboBox() {
        // create model
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        listModel.addAll(Arrays.asList(null, "A", "B", "C"));
        // create combo box
        JComboBox<String> jComboBox = new JComboBox<>();
        // Null and the empty string both render as "Nothing"; anything else gets an "Option "
        // prefix, so "B" shows as "Option B".
        jComboBox.setRenderer(ListRenderers.of(item -> {
            String value = item;
            if (value == null || "".equals(value)) {
                return "Nothing";
            } else {
                return "Option " + value;
            }
        }));
        jComboBox.setModel(listModel);
        return jComboBox;
    }

    /**
     * Creates a combo box that has a separator.
     * This combo box has a custom renderer and uses NamedItems.
     *
     * @return Returns the combo box.
     */
    public static JComboBox<Named2> createSeparatorComboBox() {
        // create model
        SingleSelectionListModel<Named2> listModel = new SingleSelectionListModel<>();
        // This exact instance is the one the renderer compares by identity. A separate lambda
        // returning the same name would not get the separator.
        Named2 selected = () -> "Option X";
        // Builds "Option 0" to "Option 19"; the marker item is appended after them as the 21st
        // entry, at index 20.
        for (int i = 0; i < 20; i++) {
            // A fresh local per iteration, so each lambda captures its own name; the loop counter
            // cannot be captured because it is not effectively final.
            var name = "Option " + i;
            listModel.add(() -> name);
        }
        listModel.add(selected);
        // set selection
        listModel.setSelectedItem(listModel.getElementAt(2));
        // create renderer
        NamedItemRenderer delegate = new NamedItemRenderer();
        // Puts a separator line directly above "Option X". Every other row, and the text itself,
        // comes from the delegate.
        ItemSelectionRenderer renderer = new ItemSelectionRenderer(delegate, selected);
        // create combo box
        JComboBox<Named2> jComboBox = new JComboBox<>();
        jComboBox.setRenderer(renderer);
        jComboBox.setModel(listModel);
        return jComboBox;
    }

    /**
     * Creates a panel that contains a combo box to demonstrate changing model.
     *
     * @return Returns the panel.
     */
    public static JPanel createChangingModelPanel() {
        // MigLayout with no outer insets and a 10 pixel gap between the combo box and the buttons.
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10"));
        // create combo box
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        listModel.addAll(Arrays.asList("Option A", "Option B", "Option C"));
        JComboBox<String> jComboBox = new JComboBox<>();
        jComboBox.setModel(listModel);
        jComboBox.setEditable(true);
        panel.add(jComboBox);
        // button to change model
        {
            JButton db = new JButton("First Item");
            db.addActionListener(ev -> {
                // Casts whatever model is current, including one installed by the other buttons. A
                // model that is not a ComboListModel would throw ClassCastException here.
                ComboListModel<String> model = (ComboListModel<String>) jComboBox.getModel();
                // Replaces the first entry in place, without swapping in a new model.
                model.set(0, randomOption());
            });
            panel.add(db);
        }
        // another button to change model
        {
            JButton db = new JButton("Reset Model");
            db.addActionListener(ev -> {
                ComboListModel<String> model = (ComboListModel<String>) jComboBox.getModel();
                String currentSelection = (String) model.getSelectedItem();
                SingleSelectionListModel<String> mod = new SingleSelectionListModel<>();
                mod.addAll(Arrays.asList("Option A", "Option B", "Option C"));
                // Installs a new model instance with the original three options, so earlier edits
                // from "First Item" are discarded.
                jComboBox.setModel(mod);
            });
            panel.add(db);
        }
        // another button to change the model
        {
            JButton db = new JButton("Change Model");
            db.addActionListener(ev -> {
                SingleSelectionListModel<String> mod = new SingleSelectionListModel<>();
                // Four random entries, so the list length also differs from the original three.
                mod.addAll(Arrays.asList(randomOption(), randomOption(), randomOption(), randomOption()));
                jComboBox.setModel(mod);
            });
            panel.add(db);
        }
        return panel;
    }

    /**
     * Creates a panel with a combo box and buttons.
     * The buttons change the combo box renderer data and
     * allow to clear the combo box value.
     * This demonstrates how the combo box behaves when its renderer output changes.
     *
     * @return the panel with the combo box and buttons.
     */
    public static JPanel createChangingRendererPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10"));
        // renderer data
        Holder<String> rendererData = new Holder<>("initial");
        // create combo box
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        listModel.addAll(Arrays.asList(null, "A", "B", "C"));
        JComboBox<String> jComboBox = new JComboBox<>();
        // The text is computed on every paint and reads rendererData at that moment. A change
        // therefore only shows after a repaint.
        jComboBox.setRenderer(ListRenderers.of(item -> {
            String value = item;
            if (value == null || "".equals(value)) {
                return "Nothing (" + rendererData.get() + ")";
            } else {
                return "Option " + value + " (" + rendererData.get() + ")";
            }
        }));
        jComboBox.setModel(listModel);
        panel.add(jComboBox);
        // button to change renderer data
        {
            JButton db = new JButton("Change Renderer output");
            db.addActionListener(ev -> {
                rendererData.setValue(randomNumber());
                // The model did not change, so the combo box has no event telling it to redraw.
                // Without this call the old text stays until something else repaints it.
                jComboBox.repaint();
            });
            panel.add(db);
        }
        // button to clear the selection
        {
            JButton db = new JButton("Set null");
            db.addActionListener(ev -> {
                // Clears the selection; the renderer then shows "Nothing (...)" with the current
                // renderer data.
                jComboBox.setSelectedItem(null);
            });
            panel.add(db);
        }
        return panel;
    }

    /**
     * Creates a panel with an editable combo box.
     *
     * @return Returns a panel contains an editable combo box.
     */
    public static JPanel createEditablePanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10"));
        // create combo box
        SingleSelectionListModel<String> listModel = new SingleSelectionListModel<>();
        listModel.addAll(Arrays.asList(null, "Option A", "Option B", "Option C"));
        JComboBox<String> jComboBox = new JComboBox<>();
        jComboBox.setModel(listModel);
        jComboBox.setEditable(true);
        panel.add(jComboBox);
        // change selection
        {
            JButton db = new JButton("Set Value");
            db.addActionListener(ev -> {
                // The random value is not in the model. Only because the box is editable does
                // JComboBox accept it as the selection.
                jComboBox.setSelectedItem(randomOption());
            });
            panel.add(db);
        }
        return panel;
    }

    private static String randomOption() {
        return "Option " + randomNumber();
    }

    private static String randomNumber() {
        // Math.random() is in [0, 1), so the result is 0 to 999999; for example 0.4217389 gives
        // "421738".
        return "" + (int) Math.floor(Math.random() * 1000000);
    }

    public static JComponent createNestedPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add("Option A");
        // sections
        popupMenu.add(createSectionMenu("Section A"));
        popupMenu.add(createSectionMenu("Section B"));
        // create popup button
        PopupButton popupButton = new PopupButton("Nested Popdown", popupMenu);
        return popupButton.getComponent();
    }

    public static JComponent createFlatPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        // create menu items in two sections
        MenuFactory.addTextGroup(popupMenu, "Section 1", "Option A", "Option B", "Option C");
        MenuFactory.addTextGroup(popupMenu, true, "Section 2", "Option A", "Option B", "Option C");
        // create popup button
        PopupButton popupButton = new PopupButton("Flat Popdown", popupMenu);
        return popupButton.getComponent();
    }

    public static JComponent createFlatCheckboxPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        // section 1
        {
            JCheckBoxMenuItem[] items = MenuFactory.addCheckBoxTextGroup(popupMenu,
                    "Section 1", "Checkbox A", "Checkbox B", "Checkbox C").second;
            // create button group
            ButtonGroup buttonGroup = new ButtonGroup();
            for (JCheckBoxMenuItem jCheckBoxMenuItem : items) {
                buttonGroup.add(jCheckBoxMenuItem);
            }
            // set first as selected
            buttonGroup.setSelected(items[0].getModel(), true);
        }
        // section 2
        {
            JCheckBoxMenuItem[] items = MenuFactory.addCheckBoxTextGroup(popupMenu, true,
                    "Section 2", "Checkbox A", "Checkbox B", "Checkbox C").second;
            // set second as selected
            items[1].setSelected(true);
        }
        // create popup button
        PopupButton popupButton = new PopupButton("Flat Popdown with Checkboxes", popupMenu);
        return popupButton.getComponent();
    }

    public static JComponent createFlatMixedPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        // section 1
        MenuFactory.addTextGroup(popupMenu, "Section 1", "Option A", "Option B", "Option C");
        // section 2
        JCheckBoxMenuItem[] items = MenuFactory.addCheckBoxTextGroup(popupMenu,
                "Section 2 (Checkboxes)", "Checkbox A", "Checkbox B", "Checkbox C").second;
        // select section item
        items[1].setSelected(true);
        // section 3
        MenuFactory.addTextGroup(popupMenu, true, "Section 3", "Option A", "Option B");
        // section 3.1
        {
            JMenu menu = new JMenu("Section 3.1");
            menu.add("Option A");
            menu.add("Option B");
            menu.add("Option C");
            MenuFactory.addItem(popupMenu, menu);
        }
        // create popup button
        PopupButton popupButton = new PopupButton("Flat Popdown With Mixed Items", popupMenu);
        return popupButton.getComponent();
    }

    public static JComponent createNakedIconPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add("Option A");
        popupMenu.add("Option B");
        popupMenu.add("Option C");
        // create popup button
        PopupButton popupButton = new PopupButton(cogIcon, true, popupMenu);
        return popupButton.getComponent();
    }

    public static JComponent createNakedTextPopdown() {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add("Option A");
        popupMenu.add("Option B");
        popupMenu.add("Option C");
        // create popup button
        PopupButton popupButton = new PopupButton("Open", true, popupMenu);
        return popupButton.getComponent();
    }

    public static JPanel createButtonBarComboBoxes() {
        // The leading push in the column constraint moves the single column, and so the bar, to
        // the right.
        JXPanel panel = new JXPanel(new MigLayout("insets 0, fill", "push[]"));
        panel.setBackgroundPainter(new DarkGradientPainter());
        // One pixel black line on all four sides.
        panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));
        // first button
        JComboBox<Named2> jComboBox1 = createSeparatorComboBox();
        // FIRST and LAST mark the two ends of the segmented bar. They must match the order of the
        // components passed to SegmentedButtonBar below.
        StyleClasses.addStyleClasses(jComboBox1, StyleClass.BUTTON_BAR, StyleClass.FIRST);
        // second button
        JComboBox<Named2> jComboBox2 = createSeparatorComboBox();
        StyleClasses.addStyleClasses(jComboBox2, StyleClass.BUTTON_BAR);
        // third button
        JComboBox<Named2> jComboBox3 = createSeparatorComboBox();
        StyleClasses.addStyleClasses(jComboBox3, StyleClass.BUTTON_BAR, StyleClass.LAST);
        // create segmented button bar
        ButtonBar bar = new ButtonBar(1, jComboBox1,
                jComboBox2, jComboBox3);
        panel.add(bar);
        return panel;
    }

    public static JPanel createButtonBarPopdowns() {
        JXPanel panel = new JXPanel(new MigLayout("insets 0, fill", "push[]"));
        panel.setBackgroundPainter(new DarkGradientPainter());
        panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));
        // create buttons
        PopupButton popupButton1 = new PopupButton("Left Popdown", createOptionPopupMenu());
        // The style classes go on the component that is actually added to the bar, not on the
        // PopdownButton wrapper.
        StyleClasses.addStyleClasses(popupButton1.getComponent(), StyleClass.BUTTON_BAR, StyleClass.FIRST);
        PopupButton popupButton2 = new PopupButton("Middle Popdown", createOptionPopupMenu());
        StyleClasses.addStyleClasses(popupButton2.getComponent(), StyleClass.BUTTON_BAR);
        PopupButton popupButton3 = new PopupButton("Right Popdown", createOptionPopupMenu());
        StyleClasses.addStyleClasses(popupButton3.getComponent(), StyleClass.BUTTON_BAR, StyleClass.LAST);
        // create segment button bar
        ButtonBar bar = new ButtonBar(1, popupButton1.getComponent(),
                popupButton2.getComponent(), popupButton3.getComponent());
        panel.add(bar);
        return panel;
    }

    /**
     * Creates a button bar with a combo box, a popdown button
     * and a simple button. This shows how the UI can be build.
     * For the popdown button we define a popup menu that offers
     * three options.
     *
     * @return the panel containing the button bar.
     */
    public static JPanel createMixedButtonBar() {
        JXPanel panel = new JXPanel(new MigLayout("insets 0, fill", "push[]"));
        panel.setBackgroundPainter(new DarkGradientPainter());
        panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));
        // left button
        JComboBox<Named2> jComboBox1 = createSeparatorComboBox();
        // Left end: FIRST; the middle popdown gets neither end marker; the icon button is LAST.
        StyleClasses.addStyleClasses(jComboBox1, StyleClass.BUTTON_BAR, StyleClass.FIRST);
        // middle button
        PopupButton popupButton = new PopupButton("Middle Popdown", createOptionPopupMenu());
        StyleClasses.addStyleClasses(popupButton.getComponent(), StyleClass.BUTTON_BAR);
        // right button
        JButton jButton3 = new JButton(expandIcon);
        jButton3.setToolTipText("Right Button");
        StyleClasses.addStyleClasses(jButton3, StyleClass.BUTTON_BAR, StyleClass.LAST);

        // create segmented button bar
        ButtonBar bar = new ButtonBar(1, jComboBox1,
                popupButton.getComponent(), jButton3);
        panel.add(bar);
        return panel;
    }

    public static JSlider createSlider() {
        // Range 0 to 20, starting in the middle at 10.
        JSlider jSlider = new JSlider(JSlider.HORIZONTAL, 0, 20, 10);
        jSlider.setMinorTickSpacing(1);
        // With one step per minor tick, snapping limits the value to whole steps 0, 1, ..., 20.
        jSlider.setSnapToTicks(true);
        // Size variant client property; look and feels that do not read it ignore it.
        jSlider.putClientProperty("JComponent.sizeVariant", "large");
        return jSlider;
    }

    /*
     * Utilities
     */

    /**
     * Creates a section popup menu.
     *
     * @param name The name of the popup menu.
     * @return Returns the generated popup menu.
     */
    private static JMenu createSectionMenu(String name) {
        JMenu menu = new JMenu(name);
        menu.add("Option A");
        menu.add("Option B");
        menu.add("Option C");
        return menu;
    }

    /**
     * Returns a new menu on every call, so each popdown gets its own instance and items.
     */
    private static JPopupMenu createOptionPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add("Option A");
        menu.add("Option B");
        menu.add("Option C");
        return menu;
    }
}
