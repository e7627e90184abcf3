/*
 * Builds the Buttons page of the catalog. The constructor registers one static factory per sample
 * with addItem, each with a label and sometimes layout constraints, and each factory returns a
 * newly built component. The samples change one thing at a time: plain, icon, popup and popdown
 * style classes, naked and emphasized styles, toggles, segmented groups, button bars and mouse
 * event forwarding. A disabled variant is usually registered right after its enabled form. The
 * five static icons load once with the class and are shared by every button that uses them, and
 * MouseEventLogger also writes to this logger.
 */
package de.lanteno.uicatalog;

import de.lanteno.swing.ButtonBar;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.plaf.dark.DarkGradientPainter;

import java.awt.Color;
import java.awt.event.HierarchyEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonsPage extends SampleSet {

    /**
     * Package-visible so MouseEventLogger writes its mouse event lines to this same logger.
     */
    final static Logger logger = LoggerFactory.getLogger(ButtonsPage.class);

    /**
     * Each icon is fetched once at class load with REGULAR size and LIGHT_GRAY tint and reused by
     * every factory below, so changing one here changes every sample that shows it.
     */
    private static final Icon debugIcon = SwingResources.getIcon("debug-16x16", Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    private static final Icon cogIcon = SwingResources.getIcon("cog", Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    private static final Icon expandIcon = SwingResources.getIcon("expand", Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    private static final Icon exportIcon = SwingResources.getIcon("export", Size.REGULAR, ThemeConstants.LIGHT_GRAY);
    /**
     * Unlike the other icons, this one uses Size.NATURAL.
     */
    private static final Icon magnifierIcon = SwingResources.getIcon("magnifier-circle-exact", Size.NATURAL, ThemeConstants.LIGHT_GRAY);

    /**
     * Each addItem call passes a method reference rather than a built component, which leaves it
     * to SampleSet to decide when to build it; the call order is the registration order.
     */
    public ButtonsPage() {
        super("Buttons");

        addItem(ButtonsPage::createActionButton, "Standard");
        addItem(ButtonsPage::createHierarchyButton, "Default");
        addItem(ButtonsPage::createDisabledButton, "Disabled");
        addItem(ButtonsPage::createAlignmentPanel, "Fixed Width Alignment");

        addItem(ButtonsPage::createIconButton, "Icon");
        addItem(ButtonsPage::createDisabledIconButton, "Disabled");
        addItem(ButtonsPage::createIconAlignmentPanel, "Fixed Width Alignment");
        addItem(ButtonsPage::createPopupButton, "Secondary Icon");
        addItem(ButtonsPage::createPopdownDisabledButton, "Disabled");

        addItem(ButtonsPage::createPopdownAlignmentPanel, "Fixed Width");
        addItem(ButtonsPage::createPopdownIconButton, "Primary & Secondary Icons");
        addItem(ButtonsPage::createPopdownDisabledIconButton, "Disabled");
        addItem(ButtonsPage::createPotentialTextButton, "Potential Text");
        // This is the only entry that passes fixedWidthConstraints(3). Its button carries a very
        // long label, so the sample shows that label under a fixed-width constraint.
        addItem(ButtonsPage::createLongTextPopdownButton, "Too Small", fixedWidthConstraints(3));
        addItem(ButtonsPage::createPopdownIconAlignmentPanel, "Fixed Width");

        addItem(ButtonsPage::createNakedButton, "Naked");
        addItem(ButtonsPage::createNakedDisabledButton, "Disabled");
        addItem(ButtonsPage::createNakedIconButton, "Naked Icon");
        addItem(ButtonsPage::createEmphasizedButton, "Emphasized");
        addItem(ButtonsPage::createNakedIconDisabledButton, "Disabled");
        addItem(ButtonsPage::createNakedIconOnlyButton, "Naked Icon Only");
        addItem(ButtonsPage::createMaskedIconButton, "No Insets, Masked");
        addItem(ButtonsPage::createNakedIconOnlyDisabledButton, "Disabled");
        addItem(ButtonsPage::createToggleButton, "Toggle");
        addItem(ButtonsPage::createToggleGroupPanel, "Toggle Group");
        addItem(ButtonsPage::createToggleIconButton, "Toggle, Icon");
        addItem(ButtonsPage::createToggleGroupIconPanel, "Toggle Group, Icon");

        // Both button bar samples are registered with growXConstraints(). Inside, their panel's
        // push column puts a growing gap before the bar.
        addItem(ButtonsPage::createButtonBarPanel, "Button Bar", growXConstraints());
        addItem(ButtonsPage::createButtonBarIconsPanel, "Button Bar, Icons", growXConstraints());

        // The masked icon factory is registered a second time here under the Image label. Each
        // call builds a new button, so the two entries never share a component.
        addItem(ButtonsPage::createMaskedIconButton, "Image");
        addItem(ButtonsPage::createEventForwardingPanel, "Event Forwarding");
    }

    // Action Buttons
    // --------------

    public static JButton createActionButton() {
        JButton button = new JButton("Button");
        // The listener only logs the ActionEvent at debug level; the button has no other behavior.
        button.addActionListener(e -> {
            logger.debug("Button Action {}", e);
        });
        return button;
    }

    public static JPanel createAlignmentPanel() {
        // Shows Button Alignment

        JButton left = new JButton("Button");
        // LEADING follows the component orientation, so the content sits left in left-to-right
        // layouts and right in right-to-left ones. TRAILING below is the mirror of this.
        left.setHorizontalAlignment(SwingConstants.LEADING);

        JButton center = new JButton("Button");
        center.setHorizontalAlignment(SwingConstants.CENTER);

        JButton right = new JButton("Button");
        right.setHorizontalAlignment(SwingConstants.TRAILING);

        // MigLayout with no outer insets and a 10-pixel horizontal gap. All three buttons get the
        // same fixedWidthConstraints(2), so only their alignment differs.
        JPanel container = new JPanel(new MigLayout("insets 0, gapx 10"));
        container.add(left, fixedWidthConstraints(2));
        container.add(center, fixedWidthConstraints(2));
        container.add(right, fixedWidthConstraints(2));

        return container;
    }

    public static JButton createHierarchyButton() {
        JButton button = new JButton("Button");
        // Waits until the button becomes displayable, which means it sits in a realized hierarchy
        // with a root pane. Only then does it make the button that root pane's default button, the
        // one Enter triggers. Setting it inside the factory would come too early, because there is
        // no root pane yet. The listener stays attached, so adding the button again after a
        // removal repeats this step.
        button.addHierarchyListener(e -> {
            // The flag test alone also matches the change to non-displayable when the button is
            // removed. The isDisplayable() check limits the action to the case where the button is
            // added.
            if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) > 0 && button.isDisplayable()) {
                SwingUtilities.getRootPane(button).setDefaultButton(button);
            }
        });
        return button;
    }

    public static JButton createDisabledButton() {
        JButton button = new JButton("Button");
        button.setEnabled(false);
        return button;
    }

    public static JButton createIconButton() {
        // icon on left side (leading in ltr)
        return new JButton("Button", cogIcon);
    }

    public static JButton createMaskedIconButton() {
        JButton button = new JButton(magnifierIcon);
        // The three style classes are added in one call to a button that has no text, only the
        // magnifier icon.
        StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.BUTTON_NO_INSETS, StyleClass.BUTTON_ICON_MASKED);
        return button;
    }

    /**
     * Same three-way alignment as createAlignmentPanel, with cogIcon on each button, so the icon
     * and text move together as the alignment changes.
     */
    public static JPanel createIconAlignmentPanel() {
        // Shows Button Alignment

        JButton left = new JButton("Button", cogIcon);
        left.setHorizontalAlignment(SwingConstants.LEADING);

        JButton center = new JButton("Button", cogIcon);
        center.setHorizontalAlignment(SwingConstants.CENTER);

        JButton right = new JButton("Button", cogIcon);
        right.setHorizontalAlignment(SwingConstants.TRAILING);

        JPanel container = new JPanel(new MigLayout("insets 0, gapx 10"));
        container.add(left, fixedWidthConstraints(2));
        container.add(center, fixedWidthConstraints(2));
        container.add(right, fixedWidthConstraints(2));

        return container;
    }

    public static JButton createDisabledIconButton() {
        JButton button = new JButton("Button", cogIcon);
        button.setEnabled(false);
        return button;
    }

    public static JButton createPopupButton() {
        JButton button = new JButton("Button");
        // Adding the POPUP style class is the only difference from the standard button.
        StyleClasses.addStyleClasses(button, StyleClass.POPUP);
        return button;
    }

    /**
     * Popdown counterpart of createAlignmentPanel. POPDOWN is added to each button before its
     * alignment is set, and all three share fixedWidthConstraints(2).
     */
    public static JPanel createPopdownAlignmentPanel() {
        JButton left = new JButton("Button");
        StyleClasses.addStyleClasses(left, StyleClass.POPDOWN);
        left.setHorizontalAlignment(SwingConstants.LEADING);

        JButton center = new JButton("Button");
        StyleClasses.addStyleClasses(center, StyleClass.POPDOWN);
        center.setHorizontalAlignment(SwingConstants.CENTER);

        JButton right = new JButton("Button");
        StyleClasses.addStyleClasses(right, StyleClass.POPDOWN);
        right.setHorizontalAlignment(SwingConstants.TRAILING);

        JPanel container = new JPanel(new MigLayout("insets 0, gapx 10"));
        container.add(left, fixedWidthConstraints(2));
        container.add(center, fixedWidthConstraints(2));
        container.add(right, fixedWidthConstraints(2));

        return container;
    }

    public static JButton createPopdownDisabledButton() {
        JButton button = new JButton("Button");
        StyleClasses.addStyleClasses(button, StyleClass.POPDOWN);
        button.setEnabled(false);
        return button;
    }

    public static JButton createPopdownIconButton() {
        JButton button = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(button, StyleClass.POPDOWN);
        return button;
    }

    public static JButton createLongTextPopdownButton() {
        JButton button = new JButton("Button with text that you will never read, muahaha!", cogIcon);
        StyleClasses.addStyleClasses(button, StyleClass.POPDOWN);
        return button;
    }

    public static JPanel createPopdownIconAlignmentPanel() {
        JButton left = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(left, StyleClass.POPDOWN);
        left.setHorizontalAlignment(SwingConstants.LEADING);

        JButton center = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(center, StyleClass.POPDOWN);
        center.setHorizontalAlignment(SwingConstants.CENTER);

        JButton right = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(right, StyleClass.POPDOWN);
        right.setHorizontalAlignment(SwingConstants.TRAILING);

        JPanel container = new JPanel(new MigLayout("insets 0, gapx 10"));
        container.add(left, fixedWidthConstraints(2));
        container.add(center, fixedWidthConstraints(2));
        container.add(right, fixedWidthConstraints(2));

        return container;
    }

    public static JButton createPopdownDisabledIconButton() {
        JButton button = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(button, StyleClass.POPDOWN);
        button.setEnabled(false);
        return button;
    }

    /**
     * Three toggles form a segmented control, and Video starts selected. The ButtonGroup keeps at
     * most one toggle selected, so choosing Image deselects Video. The ButtonBar receives the
     * group's Enumeration of buttons in the order they were added: Video, Image, Audio.
     */
    public static JPanel createToggleGroupPanel() {
        JToggleButton firstButton = new JToggleButton("Video");
        StyleClasses.addStyleClasses(firstButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        firstButton.setSelected(true);

        JToggleButton secondButton = new JToggleButton("Image");
        StyleClasses.addStyleClasses(secondButton, StyleClass.BUTTON_SEGMENT);

        JToggleButton thirdButton = new JToggleButton("Audio");
        StyleClasses.addStyleClasses(thirdButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(firstButton);
        buttonGroup.add(secondButton);
        buttonGroup.add(thirdButton);

        return new ButtonBar(1, buttonGroup.getElements());
    }

    public static JButton createNakedIconButton() {
        JButton button = new JButton("Button", cogIcon);
        StyleClasses.addStyleClasses(button, StyleClass.NAKED);
        return button;
    }

    public static JButton createNakedIconDisabledButton() {
        // Builds through createNakedIconButton, so the disabled sample repeats the enabled one's
        // exact setup. The naked text and icon-only disabled factories below do the same.
        JButton button = createNakedIconButton();
        button.setEnabled(false);
        return button;
    }

    public static JButton createNakedButton() {
        JButton button = new JButton("Button");
        StyleClasses.addStyleClasses(button, StyleClass.NAKED);
        return button;
    }

    public static JButton createNakedDisabledButton() {
        JButton button = createNakedButton();
        button.setEnabled(false);
        return button;
    }

    public static JButton createNakedIconOnlyButton() {
        JButton button = new JButton(cogIcon);
        StyleClasses.addStyleClasses(button, StyleClass.NAKED);
        return button;
    }

    public static JButton createNakedIconOnlyDisabledButton() {
        JButton button = createNakedIconOnlyButton();
        button.setEnabled(false);
        return button;
    }

    public static JButton createEmphasizedButton() {
        JButton button = new JButton("Button", cogIcon);
        // EMPHASIZED is layered on top of NAKED rather than used alone.
        StyleClasses.addStyleClasses(button, StyleClass.NAKED, StyleClass.EMPHASIZED);
        return button;
    }

    public static JToggleButton createToggleButton() {
        return new JToggleButton("Toggle Button");
    }

    public static JToggleButton createToggleIconButton() {
        // This icon is loaded on every call instead of being cached like the static icons. Its
        // name comes from IconName.VIEW_LIST.onHoverStart().
        return new JToggleButton(SwingResources.getIcon(IconName.VIEW_LIST.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
    }

    public static JPanel createToggleGroupIconPanel() {
        JToggleButton tilesButton = new JToggleButton(SwingResources.getIcon(IconName.VIEW_TILES.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(tilesButton, StyleClass.BUTTON_SEGMENT, StyleClass.FIRST);
        tilesButton.setSelected(true);

        JToggleButton listButton = new JToggleButton(SwingResources.getIcon(IconName.VIEW_LIST.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(listButton, StyleClass.BUTTON_SEGMENT);

        JToggleButton detailButton = new JToggleButton(SwingResources.getIcon(IconName.VIEW_DETAIL.onHoverStart(), Size.REGULAR, ThemeConstants.LIGHT_GRAY));
        StyleClasses.addStyleClasses(detailButton, StyleClass.BUTTON_SEGMENT, StyleClass.LAST);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(tilesButton);
        buttonGroup.add(listButton);
        buttonGroup.add(detailButton);

        // Unlike createToggleGroupPanel, this passes the three buttons to the bar directly, in
        // tiles, list, detail order, instead of through the group's Enumeration.
        return new ButtonBar(1, tilesButton, listButton, detailButton);
    }

    /**
     * Each click moves the button to the next label in potentialTexts, wrapping back to the start.
     */
    public static JButton createPotentialTextButton() {
        JButton button = new JButton("Click Me", cogIcon);

        final String[] potentialTexts = new String[]{
                "Click Me",
                "Something Long",
                "Short",
                "Something very long indeed",
                "A",
                "B",
                "Option C"};

        // The full list is also stored as a client property under de.lanteno.ui.potentialText. Any
        // code that reads this key therefore sees every label the button can take, not only the
        // current one.
        button.putClientProperty("de.lanteno.ui.potentialText", potentialTexts);

        StyleClasses.addStyleClasses(button, StyleClass.POPUP);

        button.addActionListener(e -> {
            // set next potential text on action
            int nextIdx = Arrays.asList(potentialTexts).indexOf(button.getText()) + 1;
            // Wraps to the start. From Option C, at index 6, nextIdx becomes 7, which exceeds 6,
            // so it resets to 0 and the text becomes Click Me. A text that is not in the list
            // gives indexOf -1, so nextIdx is 0 as well.
            if (nextIdx > potentialTexts.length - 1) {
                nextIdx = 0;
            }
            button.setText(potentialTexts[nextIdx]);
        });

        return button;
    }

    public static JPanel createButtonBarPanel() {
        // MigLayout with no insets and fill, with a push gap before the single column so the bar
        // sits at the right. The JXPanel paints a DarkGradientPainter background inside a
        // one-pixel black border.
        JXPanel rootPanel = new JXPanel(new MigLayout("insets 0, fill", "push[]"));
        rootPanel.setBackgroundPainter(new DarkGradientPainter());
        rootPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));

        JButton leftButton = new JButton("Left Button");
        // FIRST and LAST mark the two ends of the bar; the middle button has only BUTTON_BAR.
        StyleClasses.addStyleClasses(leftButton, StyleClass.BUTTON_BAR, StyleClass.FIRST);

        JButton middleButton = new JButton("Middle Button");
        StyleClasses.addStyleClasses(middleButton, StyleClass.BUTTON_BAR);

        JButton rightButton = new JButton("Right Button");
        StyleClasses.addStyleClasses(rightButton, StyleClass.BUTTON_BAR, StyleClass.LAST);

        rootPanel.add(new ButtonBar(1, leftButton, middleButton, rightButton));
        return rootPanel;
    }

    public static JPanel createButtonBarIconsPanel() {
        JXPanel rootPanel = new JXPanel(new MigLayout("insets 0, fill", "push[]"));
        rootPanel.setBackgroundPainter(new DarkGradientPainter());
        rootPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.BLACK));

        // Mixes one button with both a label and an icon and two icon-only buttons. The icon-only
        // buttons get tooltips as their only text.
        JButton leftButton = new JButton("Left Button", exportIcon);
        StyleClasses.addStyleClasses(leftButton, StyleClass.BUTTON_BAR, StyleClass.FIRST);

        JButton middleButton = new JButton(cogIcon);
        middleButton.setToolTipText("Middle Button");
        StyleClasses.addStyleClasses(middleButton, StyleClass.BUTTON_BAR);

        JButton rightButton = new JButton(expandIcon);
        rightButton.setToolTipText("Right Button");
        StyleClasses.addStyleClasses(rightButton, StyleClass.BUTTON_BAR, StyleClass.LAST);

        rootPanel.add(new ButtonBar(1, leftButton, middleButton, rightButton));
        return rootPanel;
    }

    public static JPanel createEventForwardingPanel() {
        // Two columns with 10-pixel gaps; both buttons use growx to widen within their cells.
        JPanel panel = new JPanel(new MigLayout("insets 0, gap 10, fill", "[][]"));

        JButton targetButton = new JButton("Event Target");
        // The target logs every MouseListener callback and each action at debug level, so the log
        // shows what reaches it.
        targetButton.addMouseListener(new MouseEventLogger());
        targetButton.addActionListener(e -> logger.debug("action"));

        JButton sourceButton = new JButton("Event Source");
        // The source carries only a MouseEventForwarder built with the target and has no logging
        // listener of its own.
        sourceButton.addMouseListener(new MouseEventForwarder(targetButton));

        panel.add(sourceButton, "growx");
        panel.add(targetButton, "growx");
        return panel;
    }
}
