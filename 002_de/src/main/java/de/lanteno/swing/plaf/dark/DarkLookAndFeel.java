/*
 * Builds the UI defaults for a dark theme on top of Nimbus. getDefaults takes the Nimbus table
 * once and maps component UI keys to Dark* delegate classes by name. It then lays colors, font,
 * margins, painters and icons over that table through a fixed run of put* helpers. The finished
 * table is cached in the instance, so the helpers and the process-wide changes made along the way
 * (tooltip delays, popup factory, MigLayout button order) run only on the first call per instance.
 * Colors come from the static ColorUIResource fields, and the text field painters are static
 * instances shared by every field key and every look-and-feel instance.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.SwingResources;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.IconName;
import de.lanteno.swing.Size;
import de.lanteno.swing.icon.AccessFlag;
import de.lanteno.swing.icon.LocationIcon;
import de.lanteno.swing.icon.LocationType;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter.Direction;
import de.lanteno.swing.plaf.dark.painter.CheckMarkPainter;
import de.lanteno.swing.plaf.dark.painter.FocusedTextFieldBorderPainter;
import de.lanteno.swing.plaf.dark.painter.NavigatorArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.TableHeaderPainter;
import de.lanteno.swing.plaf.dark.painter.TableHeaderSortIconPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBackgroundPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBorderPainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.Painter;
import javax.swing.PopupFactory;
import javax.swing.SortOrder;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import net.miginfocom.layout.PlatformDefaults;

/**
 * Extends Nimbus, so every Nimbus key and painter that no put* helper below replaces stays in
 * force.
 */
public class DarkLookAndFeel extends NimbusLookAndFeel {

    /**
     * Used for "control", "nimbusBase" and "nimbusLightBackground", so all three Nimbus keys get
     * the same gray.
     */
    static final ColorUIResource baseColor = new ColorUIResource(0x36, 0x36, 0x36);
    /**
     * A plain Color copy of baseColor for public use outside the defaults table, made through
     * toAwtColor.
     */
    public static final Color baseAwtColor = toAwtColor(baseColor);
    /**
     * Darker than baseColor; set as "nimbusBlueGrey" and as the tree background and tree text
     * background.
     */
    static final ColorUIResource blueGreyColor = new ColorUIResource(0x2c, 0x2c, 0x2c);
    static final ColorUIResource textColor = new ColorUIResource(ThemeConstants.LIGHT_GRAY);
    static final ColorUIResource selectedTextColor = new ColorUIResource(245, 245, 245);
    static final ColorUIResource disabledTextColor = new ColorUIResource(118, 118, 118);
    /**
     * Wraps the same theme constant that putColors stores as "nimbusFocus". It is used both as the
     * text background of the field keys and as the menu hover fill.
     */
    static final ColorUIResource focusColor = new ColorUIResource(ThemeConstants.SLATE_BLUE_ALT);
    /**
     * Feeds the Nimbus selection keys, the list selection background and the tree drop cell
     * background.
     */
    static final ColorUIResource selectionColor = new ColorUIResource(51, 65, 81);
    public static final Color selectionAwtColor = toAwtColor(selectionColor);
    public static final Color darkBorderColor = new Color(0x1e, 0x1e, 0x1e);
    /**
     * Stored under "ToolTip.background" by both putColors and putToolTipColors, so the entry ends
     * up with this value either way.
     */
    static final ColorUIResource tooltipBackground = new ColorUIResource(255, 255, 202);
    static final ColorUIResource tooltipForeground = new ColorUIResource(darkBorderColor);
    static final ColorUIResource popupBackground = new ColorUIResource(74, 74, 74);
    static final ColorUIResource arrowColor = new ColorUIResource(108, 108, 108);

    /**
     * Static, so one painter object serves every text field key, every state that uses it and
     * every instance of this look and feel.
     */
    public static final TextFieldBorderPainter textFieldBorderPainter = new TextFieldBorderPainter();
    public static final FocusedTextFieldBorderPainter focusedTextFieldBorderPainter = new FocusedTextFieldBorderPainter();
    public static final TextFieldBackgroundPainter textFieldBackgroundPainter = new TextFieldBackgroundPainter();

    /**
     * Null until the first getDefaults call, which fills it; every later call returns the same
     * table object.
     */
    private UIDefaults cachedDefaults = null;

    /**
     * Joined with "<Name>UI" by putComponentUI to form a fully qualified delegate class name.
     */
    private static final String uiClassPrefix = "de.lanteno.swing.plaf.dark.Dark";

    /**
     * Copies red, green, blue and alpha into a new plain Color, so the result is not a UIResource.
     */
    private static Color toAwtColor(ColorUIResource colorUIResource) {
        return new Color(colorUIResource.getRed(), colorUIResource.getGreen(), colorUIResource.getBlue(), colorUIResource.getAlpha());
    }

    @Override
    public UIDefaults getDefaults() {
        // Returning early keeps the one-time side effects below from running again, for example
        // the button order swap being applied a second time.
        if (cachedDefaults != null) {
            return cachedDefaults;
        }
        // Nimbus
        cachedDefaults = super.getDefaults();
        // tooltip show delay: life-time coupled to VM
        final ToolTipManager toolTipManager = ToolTipManager.sharedInstance();
        // These settings go on the shared ToolTipManager, so they hold for the whole application:
        // a 1000 ms wait before the first tooltip, no automatic hiding (Integer.MAX_VALUE ms), and
        // an immediate switch to a neighbour's tooltip.
        toolTipManager.setInitialDelay(1000);
        toolTipManager.setDismissDelay(Integer.MAX_VALUE);
        toolTipManager.setReshowDelay(0);
        // Mac
        MacKeybindings.install(cachedDefaults);
        // dynamically adjust the button order depending on the platform
        String buttonOrder = PlatformDefaults.getButtonOrder();
        // PlatformDefaults may return null, in which case the order is left as it is.
        if (buttonOrder != null) {
            // replaceAll treats "COA" as a regex, but it has no special characters, so each
            // literal "COA" in the order string becomes "CAO". For example "L_HE+U+NYBXCOA_I_R"
            // turns into "L_HE+U+NYBXCAO_I_R".
            PlatformDefaults.setButtonOrder(buttonOrder.replaceAll("COA", "CAO"));
        }
        // COMPONENTS - paint our UIs
        putComponentUI(cachedDefaults, "Button");
        // Each call maps a key such as "CheckBoxMenuItemUI" to the class name
        // "de.lanteno.swing.plaf.dark.DarkCheckBoxMenuItemUI". UIManager resolves that class by
        // reflection when a component of that UI class ID is created.
        putComponentUI(cachedDefaults, "CheckBoxMenuItem");
        putComponentUI(cachedDefaults, "ComboBox");
        putComponentUI(cachedDefaults, "FormattedTextField");
        putComponentUI(cachedDefaults, "Label");
        putComponentUI(cachedDefaults, "SelectableLabel");
        putComponentUI(cachedDefaults, "Menu");
        putComponentUI(cachedDefaults, "MenuItem");
        putComponentUI(cachedDefaults, "PasswordField");
        putComponentUI(cachedDefaults, "RadioButtonMenuItem");
        putComponentUI(cachedDefaults, "ScrollBar");
        putComponentUI(cachedDefaults, "ScrollPane");
        putComponentUI(cachedDefaults, "Slider");
        putComponentUI(cachedDefaults, "Spinner");
        putComponentUI(cachedDefaults, "SplitPane");
        putComponentUI(cachedDefaults, "TabbedPane");
        putComponentUI(cachedDefaults, "TextArea");
        putComponentUI(cachedDefaults, "TextField");
        putComponentUI(cachedDefaults, "ToggleButton");
        putComponentUI(cachedDefaults, "Tree");
        putComponentUI(cachedDefaults, "XList");
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        // In that case DarkMenuBarUI.createUI installs DarkPopupFactory itself; otherwise this
        // branch installs it, so the factory is set on both paths.
        if (Boolean.getBoolean("apple.laf.useScreenMenuBar")) {
            putComponentUI(cachedDefaults, "MenuBar");
        } else {
            PopupFactory.setSharedInstance(new DarkPopupFactory());
        }
        // Swaps Nimbus's tooltip delegate for the basic one, which paints from the ToolTip colors
        // set later in putColors and putToolTipColors.
        cachedDefaults.put("ToolTipUI", "javax.swing.plaf.basic.BasicToolTipUI");
        // Apply:
        // - Theme colors
        // - Font: default
        // - Space paddings
        // - Styles
        putColors(cachedDefaults);
        putDefaultFont(cachedDefaults);
        putLabelMargins(cachedDefaults);
        putButtonColors(cachedDefaults);
        putListDefaults(cachedDefaults);
        // putMenuDefaults reads the "text" and "nimbusDisabledText" entries back from the table,
        // so it has to run after putColors has stored them.
        putMenuDefaults(cachedDefaults);
        putScrollBarDefaults(cachedDefaults);
        putScrollPaneDefaults(cachedDefaults);
        putTableDefaults(cachedDefaults);
        putSearchFieldDefaults(cachedDefaults);
        putToolTipColors(cachedDefaults);
        putTreeDefaults(cachedDefaults);
        // The same cached instance is returned on this and on every later call.
        return cachedDefaults;
    }

    private void putComponentUI(UIDefaults defaults, String className) {
        // For "Menu" this gives the key "MenuUI" and the value
        // "de.lanteno.swing.plaf.dark.DarkMenuUI".
        String id = className + "UI";
        defaults.put(id, uiClassPrefix + id);
    }

    private void putDefaultFont(UIDefaults defaults) {
        // Wrapped in FontUIResource, so Nimbus fonts derived from "defaultFont" start from an 11
        // pt plain sans-serif.
        defaults.put("defaultFont", new FontUIResource(new Font(Font.SANS_SERIF, Font.PLAIN, 11)));
    }

    private void putColors(UIDefaults defaults) {
        defaults.put("control", baseColor);
        
        defaults.put("text", textColor);
        defaults.put("nimbusDisabledText", disabledTextColor);
        defaults.put("textInactiveText", disabledTextColor);
        defaults.put("nimbusSelectedText", selectedTextColor);
        
        defaults.put("nimbusBlueGrey", blueGreyColor);
        defaults.put("nimbusBase", baseColor);
        defaults.put("nimbusFocus", ThemeConstants.SLATE_BLUE_ALT);
        defaults.put("nimbusLightBackground", baseColor);

        defaults.put("nimbusSelectionBackground", selectionColor);
        defaults.put("nimbusSelection", selectionColor);
        
        defaults.put("ToolTip.background", tooltipBackground);
        
        // A plain Color rather than a ColorUIResource, unlike the other color entries in this
        // method.
        defaults.put("ComboBox.background", Color.BLACK);
        
    }

    private void putLabelMargins(UIDefaults defaults) {
        // Stores the DarkLabelUI margins object itself, so every label shares that one Insets
        // instance.
        defaults.put("Label" + ".contentMargins", DarkLabelUI.contentMargins);
    }

    private void putButtonColors(UIDefaults defaults) {
        String id = "Button";
        // UIDefaults.put with a null value removes the key, so Button.background and
        // Button.foreground are deleted from the table rather than set.
        defaults.put(id + ".background", null);
        defaults.put(id + ".foreground", null);
    }

    /**
     * Search fields, text fields and spinner buttons.
     * 
     * @param defaults must not be null
     */
    private void putSearchFieldDefaults(UIDefaults defaults) {
        final String searchFieldName = "SearchField";

        // The same icon is used for the normal, pressed and rollover clear buttons, so the clear
        // button does not change its look on hover or press.
        final Icon discardIcon = SwingResources.getIcon(IconName.X_CIRCLE_EXACT.onHoverStart(), Size.NATURAL, ThemeConstants.LIGHT_GRAY_HALF);
        defaults.put(searchFieldName + ".clearIcon", discardIcon);
        defaults.put(searchFieldName + ".clearPressedIcon", discardIcon);
        defaults.put(searchFieldName + ".clearRolloverIcon", discardIcon);

        final Icon magnifierIcon = SwingResources.getIcon(IconName.MAGNIFIER_EXACT.onHoverStart(), Size.NATURAL, ThemeConstants.LIGHT_GRAY);
        defaults.put(searchFieldName + ".icon", magnifierIcon);
        defaults.put(searchFieldName + ".popupIcon", magnifierIcon);
        defaults.put(searchFieldName + ".popupRolloverIcon", magnifierIcon);
        defaults.put(searchFieldName + ".popupPressedIcon", magnifierIcon);

        // Zero insets leave no padding around the search field buttons.
        defaults.put(searchFieldName + ".buttonMargin", new InsetsUIResource(0, 0, 0, 0));

        // The fourth entry is a Nimbus component path key that reaches the formatted text field
        // inside a spinner, so spinner editors share the text field painters and margins.
        for (String fieldType : new String[] {"TextField", "TextArea", "FormattedTextField", "Spinner:Panel:\"Spinner.formattedTextField\"", "PasswordField"}) {
            defaults.put(fieldType + ".textBackground", focusColor);
            defaults.put(fieldType + ".contentMargins", new Insets(6, 6, 6, 6));
            defaults.put(fieldType + "[Enabled].backgroundPainter", textFieldBackgroundPainter);
            // For TextArea the painters are bound to the NotInScrollPane states only, so these
            // painters are not set for a text area inside a scroll pane.
            if (fieldType.equals("TextArea")) {
                defaults.put(fieldType + "[Enabled+NotInScrollPane].borderPainter", textFieldBorderPainter);
                defaults.put(fieldType + "[Focused+NotInScrollPane].borderPainter", focusedTextFieldBorderPainter);
            } else {
                defaults.put(fieldType + "[Enabled].borderPainter", textFieldBorderPainter);
                defaults.put(fieldType + "[Focused].borderPainter", focusedTextFieldBorderPainter);
                // provide a (new) background painter for spinner cell editors
                if ("Spinner:Panel:\"Spinner.formattedTextField\"".equals(fieldType)) {
                    // Only the spinner editor also gets the background painter in the Focused
                    // state; the other field types set only the Enabled background painter.
                    defaults.put(fieldType + "[Focused].backgroundPainter", textFieldBackgroundPainter);
                }
            }
        }

        // Four painters built once and shared by both spinner buttons: dim for the enabled and
        // disabled states, bright for hover, press and focused states.
        final ArrowIconPainter arrowDownDim = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_HALF, ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.DOWN);
        final ArrowIconPainter arrowDownBright = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_STRONG, ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.DOWN);
        final ArrowIconPainter arrowUpDim = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_HALF, ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.UP);
        final ArrowIconPainter arrowUpBright = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_STRONG, ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.UP);

        for (String id : new String[] {"Spinner:\"Spinner.previousButton\"", "Spinner:\"Spinner.nextButton\""}) {
            // Sets the size entry of each spinner arrow button to 18.
            defaults.put(id + ".size", 18);
            // Putting null removes these keys, so no background painter is left in this table for
            // any of the six button states.
            defaults.put(id + "[Enabled].backgroundPainter", null);
            defaults.put(id + "[Disabled].backgroundPainter", null);
            defaults.put(id + "[MouseOver].backgroundPainter", null);
            defaults.put(id + "[Pressed].backgroundPainter", null);
            defaults.put(id + "[Focused+MouseOver].backgroundPainter", null);
            defaults.put(id + "[Focused+Pressed].backgroundPainter", null);
            // Only the "Spinner.nextButton" key contains "next", so the next button gets up arrows
            // and the previous button gets down arrows.
            if (id.contains("next")) {
                // up arrow
                defaults.put(id + "[Enabled].foregroundPainter", arrowUpDim);
                defaults.put(id + "[Disabled].foregroundPainter", arrowUpDim);
                defaults.put(id + "[MouseOver].foregroundPainter", arrowUpBright);
                defaults.put(id + "[Pressed].foregroundPainter", arrowUpBright);
                defaults.put(id + "[Focused+MouseOver].foregroundPainter", arrowUpBright);
                defaults.put(id + "[Focused+Pressed].foregroundPainter", arrowUpBright);
            } else {
                // down arrow
                defaults.put(id + "[Enabled].foregroundPainter", arrowDownDim);
                defaults.put(id + "[Disabled].foregroundPainter", arrowDownDim);
                defaults.put(id + "[MouseOver].foregroundPainter", arrowDownBright);
                defaults.put(id + "[Pressed].foregroundPainter", arrowDownBright);
                defaults.put(id + "[Focused+MouseOver].foregroundPainter", arrowDownBright);
                defaults.put(id + "[Focused+Pressed].foregroundPainter", arrowDownBright);
            }
        }
    }

    private void putToolTipColors(UIDefaults defaults) {
        String id = "ToolTip";
        defaults.put(id + ".foreground", tooltipForeground);

        defaults.put(id + ".background", tooltipBackground);
    }

    private void putScrollBarDefaults(UIDefaults defaults) {
        // Scroll bars are 13 wide; in a vertical bar this is the thumb and track width.
        defaults.put("ScrollBar" + ".width", 13);
    }

    private void putScrollPaneDefaults(UIDefaults defaults) {
        final String id = "ScrollPane";
        // A 3 px margin on every side of the scroll pane and no extra inset around its viewport
        // border.
        defaults.put(id + ".contentMargins", new Insets(3, 3, 3, 3));
        defaults.put(id + ".viewportBorderInsets", new Insets(0, 0, 0, 0));
    }

    private void putTreeDefaults(UIDefaults defaults) {
        final String id = "Tree";
        defaults.put(id + ".textForeground", textColor);
        defaults.put(id + ".selectionForeground", textColor); // Text color stays the same even when the Tree is not focused!
        // An alpha of 80 out of 255 makes the inactive selection a faint gray over the tree
        // background.
        defaults.put(id + ".selectionBackgroundInactive", new Color(90, 90, 90, 80));
        defaults.put(id + ".dropCellBackground", selectionColor);
        defaults.put(id + ".dropCellForeground", new Color(0X8F, 0XAD, 0XCC));
        defaults.put(id + ".highlightColor", new Color(51, 65, 81, 128));
        defaults.put(id + ".highlightColorInactive", new Color(60, 60, 60, 170));

        defaults.put(id + ".background", blueGreyColor);
        defaults.put(id + ".textBackground", blueGreyColor);

        // Left and right child indents of 8 and 12 set how far each tree level is shifted.
        defaults.put(id + ".leftChildIndent", 8);
        defaults.put(id + ".rightChildIndent", 12);

        // Icons are built once per defaults table, with readable and writeable states, and are
        // then shared by every tree.
        Icon folderClosedIcon = LocationIcon.forLocation(LocationType.FOLDER)
                .setStates(AccessFlag.READABLE, AccessFlag.WRITEABLE)
                .createIcon();
        Icon folderOpenIcon = LocationIcon.forLocation(LocationType.FOLDER_OPEN)
                .setStates(AccessFlag.READABLE, AccessFlag.WRITEABLE)
                .createIcon();
        defaults.put(id + ".closedIcon", folderClosedIcon);
        defaults.put(id + ".openIcon", folderOpenIcon);
        // Leaf nodes reuse the closed folder icon, so leaves and collapsed folders look the same.
        defaults.put(id + ".leafIcon", folderClosedIcon);

        // The Enabled and Enabled+Selected entries each get their own painter, both drawing the
        // same right arrow in arrowColor.
        defaults.put(id + "[Enabled].collapsedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.RIGHT));
        defaults.put(id + "[Enabled+Selected].collapsedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.RIGHT));

        defaults.put(id + "[Enabled].expandedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.DOWN));
        defaults.put(id + "[Enabled+Selected].expandedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.DOWN));
    }

    private void putTableDefaults(final UIDefaults defaults) {
        String id = "Table";
        // sortable header
        final TableHeaderPainter headerPainter = new TableHeaderPainter();
        // One header painter instance serves all six header renderer states, so sorting, focus,
        // hover and press do not change the header background through this key.
        defaults.put(id + "Header:\"TableHeader.renderer\"[Enabled].backgroundPainter", headerPainter);
        defaults.put(id + "Header:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", headerPainter);
        defaults.put(id + "Header:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", headerPainter);
        defaults.put(id + "Header:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", headerPainter);
        defaults.put(id + "Header:\"TableHeader.renderer\"[MouseOver].backgroundPainter", headerPainter);
        defaults.put(id + "Header:\"TableHeader.renderer\"[Pressed].backgroundPainter", headerPainter);
        // The sort direction is fixed per painter: the ascending key gets an ASCENDING painter and
        // the descending key a DESCENDING one.
        defaults.put(id + "Header[Enabled].ascendingSortIconPainter", new TableHeaderSortIconPainter(SortOrder.ASCENDING));
        defaults.put(id + "Header[Enabled].descendingSortIconPainter", new TableHeaderSortIconPainter(SortOrder.DESCENDING));
        defaults.put(id + "[Enabled+Selected].textForeground", selectedTextColor);
    }

    private void putListDefaults(final UIDefaults defaults) {
        defaults.put("List" + "[Selected].textForeground", selectedTextColor);
        // Stores a plain Color copy of selectionColor, made by toAwtColor, instead of the
        // ColorUIResource itself.
        defaults.put("List[Selected].textBackground", toAwtColor(selectionColor));
    }

    
    /**
     * A Painter that fills the given area with one color, inset by margins; the raw Painter type
     * lets it accept any component object.
     */
    private static class FillPainter implements Painter {

        private Insets margins;
        final Color fillColor;
        final DarkLookAndFeel owner;

        FillPainter(DarkLookAndFeel owner, Color fillColor) {
            this.owner = owner;
            this.fillColor = fillColor;
            margins = new Insets(0, 0, 0, 0);
        }

        @Override
        public void paint(Graphics2D g, Object object, int width, int height) {
            final Color origColor = g.getColor();
            g.setColor(fillColor);
            // The filled width is width minus the left and right margins, so with the zero margins
            // set in the constructor a 120 by 20 item is filled from (0, 0) to (120, 20).
            g.fillRect(margins.left, margins.top, width - margins.right - margins.left, height - margins.top - margins.bottom);
            // Restoring the original color keeps this painter from changing the color used by
            // later painting on the same Graphics2D.
            g.setColor(origColor);
        }

    }

    private void putMenuDefaults(final UIDefaults defaults) {
        final String menuPrefix = "Menu";
        final String menuItemPrefix = "MenuItem";
        final String checkBoxMenuItemPrefix = "CheckBoxMenuItem";

        // Menu hover uses the same color as the text field focus background.
        final ColorUIResource hoverBackground = focusColor;

        // One painter instance is shared by the hover and selected states of menu items, check box
        // menu items and menus.
        FillPainter highlightPainter = new FillPainter(this, hoverBackground);
        
        // Separators get 2 px above and 3 px below, with no side margins.
        defaults.put("PopupMenuSeparator.contentMargins", new InsetsUIResource(2, 0, 3, 0));

        defaults.put("PopupMenu.border", BorderFactory.createLineBorder(darkBorderColor));
        defaults.put("PopupMenu.background", popupBackground);
        // Fills the whole popup with popupBackground, then draws a 1 px border in darkBorderColor
        // on top of the fill.
        defaults.put("PopupMenu[Enabled].backgroundPainter", (Painter<Object>) (Graphics2D g2d, Object c, int width, int height) -> {
            final Color origColor = g2d.getColor();
            g2d.setColor(popupBackground);
            g2d.fillRect(0, 0, width, height);
            g2d.setColor(darkBorderColor);
            // drawRect covers width + 1 by height + 1 pixels, so the size is reduced by one to
            // keep the right and bottom edges inside the popup.
            g2d.drawRect(0, 0, width - 1, height - 1);
            g2d.setColor(origColor);
        });

        // One check mark painter serves both selected check box states.
        CheckMarkPainter checkBoxPainter = new CheckMarkPainter();

        

        defaults.put(menuItemPrefix + "[Enabled].textForeground", textColor);
        defaults.put(checkBoxMenuItemPrefix + "[Enabled].textForeground", textColor);

        defaults.put(menuItemPrefix + "[Disabled].textForeground", disabledTextColor);
        defaults.put(checkBoxMenuItemPrefix + "[Disabled].textForeground", disabledTextColor);
        // The same disabled gray is stored under the state key and under the ".disabled" and
        // ".disabledText" keys for both item types.
        defaults.put(menuItemPrefix + ".disabled", disabledTextColor);
        defaults.put(checkBoxMenuItemPrefix + ".disabled", disabledTextColor);
        defaults.put(menuItemPrefix + ".disabledText", disabledTextColor);
        defaults.put(checkBoxMenuItemPrefix + ".disabledText", disabledTextColor);

        // Plain menu items get the highlight only on hover; check box items also get it in
        // MouseOver+Selected.
        defaults.put(menuItemPrefix + "[MouseOver].backgroundPainter", highlightPainter);
        defaults.put(checkBoxMenuItemPrefix + "[MouseOver].backgroundPainter", highlightPainter);
        defaults.put(checkBoxMenuItemPrefix + "[MouseOver+Selected].backgroundPainter", highlightPainter);

        defaults.put(checkBoxMenuItemPrefix + "[Enabled+Selected].checkIconPainter", checkBoxPainter);
        defaults.put(checkBoxMenuItemPrefix + "[MouseOver+Selected].checkIconPainter", checkBoxPainter);

        // Customize main menu items (opening sub-menu)
        defaults.put(menuPrefix + "[Enabled+Selected].backgroundPainter", highlightPainter);
        // These keys style menus that open a submenu, as opposed to leaf items.
        defaults.put(menuPrefix + "[Enabled].textForeground", textColor);
        defaults.put(menuPrefix + "[Disabled].textForeground", disabledTextColor);
        // The "text" entry holds textColor, stored by putColors; it is a Color and therefore also
        // a Paint, so the cast succeeds.
        defaults.put(menuPrefix + "[Enabled].arrowIconPainter", new ArrowIconPainter((Paint) defaults.get("text"), ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.RIGHT));
        defaults.put(menuPrefix + "[Enabled+Selected].arrowIconPainter", new ArrowIconPainter((Paint) defaults.get("text"), ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.RIGHT));
        // The disabled arrow reads "nimbusDisabledText", which putColors set to disabledTextColor,
        // so it matches the disabled menu text.
        defaults.put(menuPrefix + "[Disabled].arrowIconPainter", new ArrowIconPainter((Paint) defaults.get("nimbusDisabledText"), ArrowIconPainter.Size.MEDIUM, ArrowIconPainter.Direction.RIGHT));

    }

}
