/*
 * Builds the UIDefaults table for a dark variant of Nimbus. getDefaults takes Nimbus's table once,
 * then rewrites colors, fonts, margins, painters, icons and UI delegate class names through a
 * fixed sequence of private install methods. Before those methods run, getDefaults computes two
 * sets of pixel insets from the system font height and DpiScaler. The text field and table
 * installers later read these from instance fields, so the install order matters. Several steps
 * also change process-wide Swing state: tooltip timing, the shared popup factory and the MigLayout
 * button order. When the user scale is above 1, reflection into Nimbus internals swaps the check
 * box, radio button and table sort icons for scaled ones.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.process.Platform;
import de.lanteno.swing.IconName;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Size;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.async.FontInfo;
import de.lanteno.swing.icon.FileIconBuilder;
import de.lanteno.swing.icon.FileKind;
import de.lanteno.swing.icon.FileState;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter.Direction;
import de.lanteno.swing.plaf.dark.painter.CheckMarkPainter;
import de.lanteno.swing.plaf.dark.painter.FocusedTextFieldBorderPainter;
import de.lanteno.swing.plaf.dark.painter.NavigatorArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.ProgressBarPainter;
import de.lanteno.swing.plaf.dark.painter.SliderThumbPainter;
import de.lanteno.swing.plaf.dark.painter.SliderTrackPainter;
import de.lanteno.swing.plaf.dark.painter.TableHeaderPainter;
import de.lanteno.swing.plaf.dark.painter.TableHeaderSortIconPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBackgroundPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBorderPainter;
import de.lanteno.swing.renderer.ListItemRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.Painter;
import javax.swing.PopupFactory;
import javax.swing.SortOrder;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import net.miginfocom.layout.PlatformDefaults;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.swing.SwingUtilities2;

/**
 * {@link DarkLookAndFeel} delivers an alternative to the yellowish and light blue coloring of
 * typical swing components.
 *
 * @see NimbusLookAndFeel
 * @see UIDefaults
 */
public class DarkLookAndFeel extends NimbusLookAndFeel {

    /**
     * Records the startup font and scale report, and failures of the reflective icon scaling.
     */
    private static final Logger logger = LoggerFactory.getLogger(DarkLookAndFeel.class);

    /**
     * Plain dark color used for the popup menu border, the popup outline and the tooltip text.
     */
    public static final Color darkBackground = new Color(30, 30, 30);
    /**
     * These painters are static instances shared by every DarkLookAndFeel and stored under several
     * defaults keys at once.
     */
    public static final TextFieldBorderPainter textFieldBorderPainter = new TextFieldBorderPainter();
    /**
     * Border painter for disabled text components, built with black at alpha 90 out of 255.
     */
    public static final TextFieldBorderPainter disabledTextFieldBorderPainter = new TextFieldBorderPainter(new Color(
            0, 0, 0, 90));
    public static final FocusedTextFieldBorderPainter focusedTextFieldBorderPainter = new FocusedTextFieldBorderPainter();
    public static final TextFieldBackgroundPainter textFieldBackgroundPainter = new TextFieldBackgroundPainter();
    /**
     * Base gray that installColors stores under "control", "nimbusBase" and
     * "nimbusLightBackground", so these three keys move together when this field changes.
     */
    static final ColorUIResource controlColor = new ColorUIResource(54, 54, 54);
    /**
     * Same components and alpha as controlColor, but as a plain Color, so it no longer carries the
     * UIResource marker.
     */
    public static final Color translucentControlColor = toAwtColor(controlColor);
    /**
     * Backs "nimbusBlueGrey" as well as the tree and menu bar backgrounds.
     */
    static final ColorUIResource blueGreyColor = new ColorUIResource(ThemeConstants.NEAR_BLACK);
    static final ColorUIResource textColor = new ColorUIResource(ThemeConstants.LIGHT_GRAY);
    static final ColorUIResource selectedTextColor = new ColorUIResource(ThemeConstants.LIGHTEST_GRAY);
    static final ColorUIResource disabledTextColor = new ColorUIResource(118, 118, 118);
    static final ColorUIResource textFieldBackgroundColor = new ColorUIResource(ThemeConstants.SLATE_BLUE);
    /**
     * Used for both Nimbus selection keys and for the tree's drop cell background.
     */
    static final ColorUIResource selectionBackgroundColor = new ColorUIResource(ThemeConstants.DEEP_BLUE_GRAY);
    /**
     * Plain Color copy of the selection background, alpha included, without the UIResource marker.
     */
    public static final Color translucentSelectionColor = toAwtColor(selectionBackgroundColor);
    static final ColorUIResource toolTipBackgroundColor = new ColorUIResource(255, 255, 202);
    /**
     * Tooltip text reuses darkBackground, giving dark text on the light tooltip background above.
     */
    static final ColorUIResource toolTipForegroundColor = new ColorUIResource(darkBackground);
    static final ColorUIResource popupBackgroundColor = new ColorUIResource(ThemeConstants.GRAPHITE);
    static final ColorUIResource arrowColor = new ColorUIResource(108, 108, 108);
    /**
     * putUiClass appends "XxxUI" to this prefix to form the fully qualified delegate class name.
     */
    private static final String classNamePrefix = "de.lanteno.swing.plaf.dark.Dark";

    /**
     * Null until the first getDefaults call; after that it holds the finished table for this
     * instance.
     */
    private UIDefaults defaults = null;
    /**
     * Set in getDefaults before installTable runs; installTable copies its four values into the
     * table cell border.
     */
    private Insets headerInsets;
    /**
     * Set in getDefaults before installSearchField runs, which stores this one instance as the
     * content margins of five text component types.
     */
    private Insets textFieldInsets;

    /**
     * Copies red, green, blue and alpha into a new java.awt.Color; used only to fill the two
     * public translucent* fields.
     */
    private static Color toAwtColor(ColorUIResource col) {
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());
    }

    /**
     * Later calls return the cached table. As a result, the global side effects below run only on
     * the first call for each instance: tooltip delays, key bindings, button order and the popup
     * factory.
     */
    @Override
    public UIDefaults getDefaults() {
        if (defaults != null) {
            return defaults;
        }

        // Starts from Nimbus's complete table and overwrites entries in place; keys not touched
        // below keep their Nimbus values.
        defaults = super.getDefaults();
        // The same system font is read again in installDefaultFont to build "defaultFont".
        FontInfo fontInfo = DpiScaler.getSystemFont();
        logger.info("System font {}pt {}, sysScale={}, userScale={}", fontInfo.size, fontInfo.name,
                DpiScaler.getSystemScale(), DpiScaler.getUserScale());

        // ToolTipManager is a JVM-wide singleton. This sets a 1000 ms hover before the first
        // tooltip and no automatic dismissal (Integer.MAX_VALUE milliseconds). A reshow delay of 0
        // means moving to another component after leaving one does not show its tooltip at once.
        ToolTipManager.sharedInstance().setInitialDelay(1000);
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        ToolTipManager.sharedInstance().setReshowDelay(0);

        // use mac os x or windows keybindings
        if (Platform.isMac()) {
            // Every platform for which Platform.isMac is false gets the Windows key bindings.
            MacKeybindings.install(defaults);
        } else {
            WindowsKeybindings.install(defaults);
        }

        // PlatformDefaults is MigLayout's global state, so the changed order applies to every
        // MigLayout laid out afterwards, not only under this look and feel.
        String buttonOrder = PlatformDefaults.getButtonOrder();
        if (buttonOrder != null) {
            // Two literal substitutions: each "COA" becomes "CAO", then every uppercase "H"
            // becomes lowercase "h". For example, "_COA_H" would become "_CAO_h". When no order is
            // set, the null check skips the rewrite.
            PlatformDefaults.setButtonOrder(buttonOrder.replaceAll("COA", "CAO").replaceAll("H", "h"));
        }

        // set padding inside text fields to align its height with the one of buttons. No component
        // is made here: its UI would be looked up before this table names the UI classes.
        int heightHint = SwingUtilities2.getFontMetrics(null, ThemeConstants.FONT_REGULAR).getHeight();
        // The residual is the gap between the scaled short row height and one line of regular
        // text, split so any odd pixel goes to the bottom. With a row of 24 and a text height of
        // 15, the residual is 9, topdelta 4 and bottomdelta 5.
        int residual = DpiScaler.scale(ThemeConstants.SHORT_ROW_SIZE.height) - heightHint;
        int topdelta = residual / 2;
        int bottomdelta = residual - topdelta;
        // Each edge stacks the scaled outer button insets, the unscaled thin border and the scaled
        // button padding, plus that edge's share of the residual.
        int top = DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE.top) + ThemeConstants.BORDER_INSETS_THIN.top
                  + DpiScaler.scale(ThemeConstants.BUTTON_PADDING.top) + topdelta;
        int bottom = DpiScaler.scale(ThemeConstants.BUTTON_INSETS_LARGE.bottom) + ThemeConstants.BORDER_INSETS_THIN.bottom
                     + DpiScaler.scale(ThemeConstants.BUTTON_PADDING.bottom) + bottomdelta;
        // Left and right both reuse the top value rather than a separate horizontal measure.
        textFieldInsets = new Insets(top, top, bottom, top);

        // Adds one extra top pixel when the scaled 20-pixel height minus the text height is odd.
        // For example, 20 - 15 = 5 gives 1, while 20 - 16 = 4 gives 0.
        int additionalSpace = (DpiScaler.scale(20) - heightHint) % 2 == 1 ? 1 : 0;
        top = DpiScaler.scale(2) + additionalSpace;
        bottom = DpiScaler.scale(2);
        int left = DpiScaler.scale(6);
        int right = DpiScaler.scale(8);
        // Before scaling, the header insets are 2 (or 3 with the extra pixel) on top, 6 on the
        // left, 2 at the bottom and 8 on the right.
        headerInsets = new Insets(top, left, bottom, right);

        // use the Dark* ui delegates of this package for these components
        putUiClass(defaults, "Button");
        // Keys such as "SelectableLabel" and "XList" only take effect for components whose
        // getUIClassID returns "SelectableLabelUI" or "XListUI", because UIManager looks up
        // delegates by that ID.
        putUiClass(defaults, "CheckBoxMenuItem");
        putUiClass(defaults, "ComboBox");
        putUiClass(defaults, "FormattedTextField");
        putUiClass(defaults, "Label");
        putUiClass(defaults, "SelectableLabel");
        putUiClass(defaults, "Menu");
        putUiClass(defaults, "MenuItem");
        putUiClass(defaults, "PasswordField");
        putUiClass(defaults, "RadioButtonMenuItem");
        putUiClass(defaults, "ScrollBar");
        putUiClass(defaults, "ScrollPane");
        putUiClass(defaults, "Slider");
        putUiClass(defaults, "Spinner");
        putUiClass(defaults, "SplitPane");
        putUiClass(defaults, "TabbedPane");
        putUiClass(defaults, "TextArea");
        putUiClass(defaults, "TextField");
        putUiClass(defaults, "ToggleButton");
        putUiClass(defaults, "Tree");
        putUiClass(defaults, "XList");
        putUiClass(defaults, "Table");

        // Replaces the popup factory for the whole JVM, so from here on every popup in this
        // process goes through DarkPopupFactory.
        PopupFactory.setSharedInstance(new DarkPopupFactory());

        // Swaps Nimbus's tooltip delegate for the basic one, which reads the plain
        // ToolTip.foreground and ToolTip.background keys set in installColors and installToolTip.
        defaults.put("ToolTipUI", "javax.swing.plaf.basic.BasicToolTipUI");

        // installColors must run before installMenus, which reads "text" and "nimbusDisabledText"
        // back from the table. It must also run before installComboBox, which overwrites the combo
        // background stored here. installSearchField and installTable depend on the insets
        // computed above.
        installColors(defaults);
        installDefaultFont(defaults);
        installLabel(defaults);
        installOptionPane(defaults);
        installButton(defaults);
        installComboBox(defaults);
        installList(defaults);
        installMenus(defaults);
        installScrollBar(defaults);
        installScrollPane(defaults);
        installSlider(defaults);
        installTable(defaults);
        installSearchField(defaults);
        installToolTip(defaults);
        installTree(defaults);
        installProgressBar(defaults);
        // Runs after installTable, so the sort icons created here draw through the TableHeader
        // sort icon painters that installTable has already stored.
        scaleNimbusIcons(defaults);
        installDatePicker(defaults);
        return defaults;
    }

    /**
     * Replaces the CheckBox and RadioButton icon painters and icons and the table sort icons by
     * ones scaled to the user scale, if the user scale is above 1.
     *
     * @param defaults the defaults to update
     */
    private void scaleNimbusIcons(UIDefaults defaults) {
        // A user scale of 1 or below keeps Nimbus's own icons untouched.
        if (DpiScaler.getUserScale() <= 1) {
            return;
        }

        // Any reflective failure jumps to the catch below. Keys replaced before the failure stay
        // replaced, and the rest keep their Nimbus values.
        try {
            String checkBoxStr = "CheckBox";
            String radioButtonStr = "RadioButton";
            String tableStr = "Table";
            // CacheMode is an enum nested inside a non-public Nimbus class, so it is reached by
            // name, and valueOf is invoked reflectively with "FIXED_SIZES".
            Class cacheModeClass = Class
                    .forName("javax.swing.plaf.nimbus.AbstractRegionPainter$PaintContext$CacheMode");
            Method m = cacheModeClass.getDeclaredMethod("valueOf", String.class);
            Object cacheNone = m.invoke(null, "FIXED_SIZES");
            // Finds Nimbus's lazy painter constructor by its exact parameter list: String, int,
            // Insets, Dimension, boolean, the cache mode enum and two doubles. A JDK whose class
            // differs makes this throw, which the catch handles.
            Constructor cons = Class.forName("javax.swing.plaf.nimbus.NimbusDefaults$LazyPainter").getDeclaredConstructor(String.class,
                    int.class, Insets.class, Dimension.class, boolean.class, cacheModeClass, double.class, double.class);
            // The constructor is not public, so access is forced before instances are created.
            cons.setAccessible(true);
            // The same constructor serves both painter classes; only this class name changes
            // between the two blocks below.
            String className = "javax.swing.plaf.nimbus.CheckBoxPainter";
            // The insets and canvas size are scaled from 5 and 18 pixels, and every check box and
            // radio button painter below shares the same pair of objects.
            Insets inset = DpiScaler.scaleInsets(5, 5, 5, 5);
            Dimension dim = DpiScaler.scaleDimension(18, 18);

            // @formatter:off
            defaults.put(checkBoxStr + "[Disabled].iconPainter",
                    cons.newInstance(className, 3, inset, dim, false, cacheNone, 1.0, 1.0));
            // Each state key gets the painter built with the int passed beside it, running from 3
            // for Disabled to 16 for Disabled+Selected.
            defaults.put(checkBoxStr + "[Enabled].iconPainter",
                    cons.newInstance(className, 4, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused].iconPainter",
                    cons.newInstance(className, 5, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[MouseOver].iconPainter",
                    cons.newInstance(className, 6, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused+MouseOver].iconPainter",
                    cons.newInstance(className, 7, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Pressed].iconPainter",
                    cons.newInstance(className, 8, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused+Pressed].iconPainter",
                    cons.newInstance(className, 9, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Selected].iconPainter",
                    cons.newInstance(className, 10, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused+Selected].iconPainter",
                    cons.newInstance(className, 11, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Pressed+Selected].iconPainter",
                    cons.newInstance(className, 12, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused+Pressed+Selected].iconPainter",
                    cons.newInstance(className, 13, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[MouseOver+Selected].iconPainter",
                    cons.newInstance(className, 14, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Focused+MouseOver+Selected].iconPainter",
                    cons.newInstance(className, 15, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(checkBoxStr + "[Disabled+Selected].iconPainter",
                    cons.newInstance(className, 16, inset, dim, false, cacheNone, 1.0, 1.0));
            // @formatter:on

            className = "javax.swing.plaf.nimbus.RadioButtonPainter";

            // @formatter:off
            defaults.put(radioButtonStr + "[Disabled].iconPainter",
                    cons.newInstance(className, 3, inset, dim, false, cacheNone, 1.0, 1.0));
            // The radio button keys mirror the check box keys one for one, with the same ints in
            // the same order.
            defaults.put(radioButtonStr + "[Enabled].iconPainter",
                    cons.newInstance(className, 4, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused].iconPainter",
                    cons.newInstance(className, 5, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[MouseOver].iconPainter",
                    cons.newInstance(className, 6, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused+MouseOver].iconPainter",
                    cons.newInstance(className, 7, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Pressed].iconPainter",
                    cons.newInstance(className, 8, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused+Pressed].iconPainter",
                    cons.newInstance(className, 9, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Selected].iconPainter",
                    cons.newInstance(className, 10, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused+Selected].iconPainter",
                    cons.newInstance(className, 11, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Pressed+Selected].iconPainter",
                    cons.newInstance(className, 12, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused+Pressed+Selected].iconPainter",
                    cons.newInstance(className, 13, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[MouseOver+Selected].iconPainter",
                    cons.newInstance(className, 14, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Focused+MouseOver+Selected].iconPainter",
                    cons.newInstance(className, 15, inset, dim, false, cacheNone, 1.0, 1.0));
            defaults.put(radioButtonStr + "[Disabled+Selected].iconPainter",
                    cons.newInstance(className, 16, inset, dim, false, cacheNone, 1.0, 1.0));
            // @formatter:on

            Constructor iconCons = Class.forName("javax.swing.plaf.nimbus.NimbusIcon")
                    .getDeclaredConstructor(String.class, String.class, int.class, int.class);
            iconCons.setAccessible(true);
            defaults.put(checkBoxStr + ".icon", iconCons.newInstance("CheckBox", "iconPainter",
                    DpiScaler.scale(18), DpiScaler.scale(18)));
            defaults.put(radioButtonStr + ".icon", iconCons.newInstance("RadioButton",
                    "iconPainter", DpiScaler.scale(18), DpiScaler.scale(18)));

            // The sort icons use the "TableHeader" prefix, so they draw through the
            // TableHeader[Enabled] ascending and descending sort icon painters put by
            // installTable, at 7 scaled pixels square.
            defaults.put(tableStr + ".ascendingSortIcon",
                    iconCons.newInstance("TableHeader", "ascendingSortIconPainter",
                            DpiScaler.scale(7), DpiScaler.scale(7)));

            defaults.put(tableStr + ".descendingSortIcon",
                    iconCons.newInstance("TableHeader", "descendingSortIconPainter",
                            DpiScaler.scale(7), DpiScaler.scale(7)));
        } catch (Exception e) {
            logger.warn("Couldn't access nimbus classes to render CheckBox and RadioButton icons according to the user scale. Leaving it unscaled", e);
        }
    }

    /**
     * Maps for example "Tree" to "TreeUI" and "de.lanteno.swing.plaf.dark.DarkTreeUI". Only the
     * class name is stored, so a missing Dark* class shows up only when a UI of that kind is
     * created.
     */
    private void putUiClass(UIDefaults defaults2, String componentSimpleClassName) {
        // The key and the tail of the class name are the same string, so every listed name needs a
        // class in this package called Dark plus that name plus "UI".
        String uiClassName = componentSimpleClassName + "UI";
        defaults2.put(uiClassName, classNamePrefix + uiClassName);
    }

    /**
     * Nimbus derives its component fonts from "defaultFont", so this entry sets the base face for
     * the theme. The style is always plain, and the size is the integer point size DpiScaler
     * reports.
     */
    private void installDefaultFont(UIDefaults defaults2) {
        FontInfo fontInfo = DpiScaler.getSystemFont();
        defaults2.put("defaultFont", new FontUIResource(new Font(fontInfo.name, Font.PLAIN,
                fontInfo.size)));
    }

    private void installColors(UIDefaults defaults2) {
        defaults2.put("control", controlColor);

        // -- text colors --
        defaults2.put("text", textColor);
        defaults2.put("nimbusDisabledText", disabledTextColor);
        defaults2.put("textInactiveText", disabledTextColor);
        defaults2.put("nimbusSelectedText", selectedTextColor);

        // -- background colors --
        defaults2.put("nimbusBlueGrey", blueGreyColor);
        defaults2.put("nimbusBase", controlColor);

        // -- focus color --
        defaults2.put("nimbusFocus", ThemeConstants.STEEL_BLUE);

        // -- inactive background color --
        defaults2.put("nimbusLightBackground", controlColor);

        // -- selection color --
        defaults2.put("nimbusSelectionBackground", selectionBackgroundColor);
        defaults2.put("nimbusSelection", selectionBackgroundColor);

        // installToolTip stores the same value under this key again later.
        defaults2.put("ToolTip.background", toolTipBackgroundColor);

        // installComboBox runs later and overwrites this key with GRAPHITE.
        defaults2.put("ComboBox.background", Color.BLACK);
    }

    private void installLabel(UIDefaults defaults2) {

        String labelStr = "Label";
        // Stores DarkLabelUI's static margins object itself, so the label delegate and this table
        // share one Insets instance.
        defaults2.put(labelStr + ".contentMargins", DarkLabelUI.contentMargins);
    }

    private void installOptionPane(UIDefaults defaults2) {
        String optionPaneStr = "OptionPane";
        // Each contentMargins key gets its own freshly scaled Insets; only the variable is reused.
        // The quoted names follow Nimbus's Component:"name" key syntax to reach the option pane's
        // message area, its labels and its separator.
        Insets messagePanelInsets = DpiScaler.scaleInsets(15, 15, 15, 15);
        defaults2.put(optionPaneStr + ".contentMargins", messagePanelInsets);
        messagePanelInsets = DpiScaler.scaleInsets(0, 0, 10, 0);
        defaults2.put(optionPaneStr + ":\"OptionPane.messageArea\".contentMargins",
                messagePanelInsets);
        messagePanelInsets = DpiScaler.scaleInsets(0, 10, 10, 10);
        defaults2.put(optionPaneStr + ":\"OptionPane.messageArea\":\"OptionPane.label\".contentMargins",
                messagePanelInsets);
        messagePanelInsets = DpiScaler.scaleInsets(1, 0, 0, 0);
        defaults2.put(optionPaneStr + ":\"OptionPane.separator\".contentMargins",
                messagePanelInsets);
    }

    private void installProgressBar(UIDefaults defaults2) {
        String progressBarStr = "ProgressBar";
        // The horizontal size of 150 by 19 and the 27-pixel tile width both go through DpiScaler.
        defaults2.put(progressBarStr + ".horizontalSize", DpiScaler.scaleDimension(150, 19));
        defaults2.put(progressBarStr + ".tileWidth", DpiScaler.scale(27));

        // @formatter:off
        // -- disabled --
        defaults2.put(progressBarStr + "[Disabled].backgroundPainter",
                new ProgressBarPainter(2));
        defaults2.put(progressBarStr + "[Disabled].foregroundPainter",
                new ProgressBarPainter(6));
        defaults2.put(progressBarStr + "[Disabled+Finished].foregroundPainter",
                new ProgressBarPainter(7));
        defaults2.put(progressBarStr + "[Disabled+Indeterminate].foregroundPainter",
                new ProgressBarPainter(8));
        // The Indeterminate and Indeterminate+Finished states share painter number 8 here and 5 in
        // the enabled block, so finishing an indeterminate bar leaves its look unchanged.
        defaults2.put(
                progressBarStr + "[Disabled+Indeterminate+Finished].foregroundPainter",
                new ProgressBarPainter(8));

        // -- enabled --
        defaults2.put(progressBarStr + "[Enabled].backgroundPainter",
                new ProgressBarPainter(1));
        defaults2.put(progressBarStr + "[Enabled].foregroundPainter",
                new ProgressBarPainter(3));
        defaults2.put(progressBarStr + "[Enabled+Finished].foregroundPainter",
                new ProgressBarPainter(4));
        defaults2.put(progressBarStr + "[Enabled+Indeterminate].foregroundPainter",
                new ProgressBarPainter(5));
        defaults2.put(progressBarStr + "[Enabled+Indeterminate+Finished].foregroundPainter",
                new ProgressBarPainter(5));

        // -- others --
        defaults2.put(progressBarStr + "[Enabled].textForeground", new ColorUIResource(20,
                20, 20));
        // Zero progress padding is set only for the enabled indeterminate state.
        defaults2.put(progressBarStr + "[Enabled+Indeterminate].progressPadding", 0);
        // @formatter:on
    }

    private void installButton(UIDefaults defaults2) {
        String buttonStr = "Button";
        // UIDefaults.put with a null value removes the key, so this table holds no
        // Button.background or Button.foreground entry at all.
        defaults2.put(buttonStr + ".background", null);
        defaults2.put(buttonStr + ".foreground", null);

        String colStr = "ColumnControlButton";
        // The icon is built eagerly while the table is assembled, so SwingResources must be usable
        // when getDefaults first runs.
        defaults2.put(colStr + ".actionIcon",
                SwingResources.getIcon(IconName.VERTICAL_DOTS.onHoverStart(), Size.REGULAR,
                        ThemeConstants.LIGHT_GRAY_HALF));
        Insets colButtonInsets = DpiScaler.scaleInsets(0, 0, 0, 4);
        // Four scaled pixels of right margin and none on the other sides.
        defaults2.put(colStr + ".margin", colButtonInsets);
    }

    private void installComboBox(UIDefaults defaults2) {
        String comboStr = "ComboBox";
        defaults2.put(comboStr + ".padding", new InsetsUIResource(0, 0, 0, 0));

        // Overrides the black ComboBox.background that installColors stored earlier under the same
        // key.
        defaults2.put(comboStr + ".background", ThemeConstants.GRAPHITE);
        defaults2.put(comboStr + ".foreground", ThemeConstants.LIGHT_GRAY);
        defaults2.put(comboStr + ".selectionForeground", ThemeConstants.LIGHTEST_GRAY);
        defaults2.put(comboStr + ".selectionBackground", ThemeConstants.SLATE_BLUE);
    }

    private void installSearchField(UIDefaults defaults2) {
        String searchStr = "SearchField";
        Icon icon = SwingResources.getIcon(IconName.X_CIRCLE_EXACT.onHoverStart(), Size.NATURAL,
                ThemeConstants.LIGHT_GRAY_HALF);
        // One icon instance serves the normal, pressed and rollover clear button, so that button
        // looks the same in all three states.
        defaults2.put(searchStr + ".clearIcon", icon);
        defaults2.put(searchStr + ".clearPressedIcon", icon);
        defaults2.put(searchStr + ".clearRolloverIcon", icon);

        icon = SwingResources.getIcon(IconName.MAGNIFIER_EXACT.onHoverStart(), Size.NATURAL,
                ThemeConstants.LIGHT_GRAY);
        defaults2.put(searchStr + ".icon", icon);
        defaults2.put(searchStr + ".popupIcon", icon);
        defaults2.put(searchStr + ".popupRolloverIcon", icon);
        defaults2.put(searchStr + ".popupPressedIcon", icon);

        Insets buttonInsets = new InsetsUIResource(0, 0, 0, 0);
        defaults2.put(searchStr + ".buttonMargin", buttonInsets);

        // Nimbus component keys that get the shared text field look; the spinner entry addresses
        // the formatted text field inside a spinner's panel.
        final String[] COMPONENTS_WITHOUT_SCROLL_PANE = {"TextField", "TextArea", "FormattedTextField",
                "Spinner:Panel:\"Spinner.formattedTextField\"", "PasswordField"};

        // @formatter:off
        for (final String type : COMPONENTS_WITHOUT_SCROLL_PANE) {
            defaults2.put(type + ".textBackground", textFieldBackgroundColor);
            // All five types receive the very same textFieldInsets object computed in getDefaults.
            // This method must therefore run after that computation, and mutating the object would
            // change all five at once.
            defaults2.put(type + ".contentMargins", textFieldInsets);
            defaults2.put(type + ".inactiveForeground", ThemeConstants.LIGHT_GRAY_DIM);
            defaults2.put(type + "[Enabled].backgroundPainter", textFieldBackgroundPainter);
            defaults2.put(type + "[Disabled].backgroundPainter", ThemeConstants.EMPTY_PAINTER);
            // Text areas get border painters only for the NotInScrollPane states, so a text area
            // inside a scroll pane has no border painter set here. The disabled border and
            // disabled text color go only to the other four types.
            if ("TextArea".equals(type)) {
                defaults2.put(type + "[Enabled+NotInScrollPane].borderPainter", textFieldBorderPainter);
                defaults2.put(type + "[Focused+NotInScrollPane].borderPainter", focusedTextFieldBorderPainter);
            } else {
                defaults2.put(type + "[Enabled].borderPainter", textFieldBorderPainter);
                defaults2.put(type + "[Disabled].borderPainter", disabledTextFieldBorderPainter);
                defaults2.put(type + "[Disabled].textForeground", ThemeConstants.LIGHT_GRAY_DIM);
                defaults2.put(type + "[Focused].borderPainter", focusedTextFieldBorderPainter);

                // Of the five types, only the spinner's field also gets the background painter for
                // its Focused state.
                if ("Spinner:Panel:\"Spinner.formattedTextField\"".equals(type)) {
                    defaults2.put(type + "[Focused].backgroundPainter", textFieldBackgroundPainter);
                }
            }
        }

        // The half-strength arrows are the resting look and the strong ones are used on hover and
        // press. Each painter instance is shared by several state keys.
        ArrowIconPainter downClassic = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_HALF,
                ArrowIconPainter.Size.MEDIUM,
                Direction.DOWN);
        ArrowIconPainter downClassicHover = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_STRONG,
                ArrowIconPainter.Size.MEDIUM,
                Direction.DOWN);

        ArrowIconPainter upClassic = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_HALF,
                ArrowIconPainter.Size.MEDIUM,
                Direction.UP);
        ArrowIconPainter upClassicHover = new ArrowIconPainter(ThemeConstants.LIGHT_GRAY_STRONG,
                ArrowIconPainter.Size.MEDIUM,
                Direction.UP);

        // set spinner up/down button icons
        final String[] SPINNER_BUTTONS = {"Spinner:\"Spinner.previousButton\"", "Spinner:\"Spinner.nextButton\""};
        for (String spinner : SPINNER_BUTTONS) {
            // Both spinner buttons are 18 scaled pixels.
            defaults2.put(spinner + ".size", DpiScaler.scale(18));
            // Null removes these background painter keys, so spinner buttons have no background
            // painter entry in this table for any of the listed states.
            defaults2.put(spinner + "[Enabled].backgroundPainter", null);
            defaults2.put(spinner + "[Disabled].backgroundPainter", null);
            defaults2.put(spinner + "[MouseOver].backgroundPainter", null);
            defaults2.put(spinner + "[Pressed].backgroundPainter", null);
            defaults2.put(spinner + "[Focused+MouseOver].backgroundPainter", null);
            defaults2.put(spinner + "[Focused+Pressed].backgroundPainter", null);

            // The next button is recognised by "next" in its key and gets upward arrows; the
            // previous button gets downward ones. The Disabled state reuses the resting painter,
            // so a disabled arrow draws like an enabled one.
            if (spinner.contains("next")) {
                defaults2.put(spinner + "[Enabled].foregroundPainter", upClassic);
                defaults2.put(spinner + "[Disabled].foregroundPainter", upClassic);
                defaults2.put(spinner + "[MouseOver].foregroundPainter", upClassicHover);
                defaults2.put(spinner + "[Pressed].foregroundPainter", upClassicHover);
                defaults2.put(spinner + "[Focused+MouseOver].foregroundPainter", upClassicHover);
                defaults2.put(spinner + "[Focused+Pressed].foregroundPainter", upClassicHover);
            } else {
                defaults2.put(spinner + "[Enabled].foregroundPainter", downClassic);
                defaults2.put(spinner + "[Disabled].foregroundPainter", downClassic);
                defaults2.put(spinner + "[MouseOver].foregroundPainter", downClassicHover);
                defaults2.put(spinner + "[Pressed].foregroundPainter", downClassicHover);
                defaults2.put(spinner + "[Focused+MouseOver].foregroundPainter", downClassicHover);
                defaults2.put(spinner + "[Focused+Pressed].foregroundPainter", downClassicHover);
            }
        }
    }

    private void installToolTip(UIDefaults defaults2) {
        String ttStr = "ToolTip";

        // Pairs with the BasicToolTipUI chosen in getDefaults, which reads these two keys
        // directly.
        defaults2.put(ttStr + ".foreground", toolTipForegroundColor);
        defaults2.put(ttStr + ".background", toolTipBackgroundColor);
    }

    private void installSlider(UIDefaults defaults2) {
        String sliderStr = "Slider";
        // The slider thumb is 17 scaled pixels in both directions.
        defaults2.put("Slider.thumbWidth", new Integer(DpiScaler.scale(17)));
        defaults2.put("Slider.thumbHeight", new Integer(DpiScaler.scale(17)));

        // @formatter:off
        defaults2.put(sliderStr + ":SliderTrack[Disabled].backgroundPainter", new SliderTrackPainter(
                1));
        // Track and thumb painters take an int per Nimbus state key, and every key gets its own
        // painter instance.
        defaults2.put(sliderStr + ":SliderTrack[Enabled].backgroundPainter", new SliderTrackPainter(
                2));

        defaults2.put(sliderStr + ":SliderThumb[Disabled].backgroundPainter", new SliderThumbPainter(
                1));
        defaults2.put(sliderStr + ":SliderThumb[Enabled].backgroundPainter", new SliderThumbPainter(
                2));
        defaults2.put(sliderStr + ":SliderThumb[Focused].backgroundPainter", new SliderThumbPainter(
                3));
        defaults2.put(sliderStr + ":SliderThumb[Focused+MouseOver].backgroundPainter",
                new SliderThumbPainter(4));
        defaults2.put(sliderStr + ":SliderThumb[Focused+Pressed].backgroundPainter",
                new SliderThumbPainter(5));
        defaults2.put(sliderStr + ":SliderThumb[MouseOver].backgroundPainter", new SliderThumbPainter(
                6));
        defaults2.put(sliderStr + ":SliderThumb[Pressed].backgroundPainter", new SliderThumbPainter(
                7));
        // @formatter:on
    }

    private void installScrollBar(UIDefaults defaults2) {
        String scrollbarStr = "ScrollBar";
        // Bars are 13 scaled pixels wide, with no gap reserved next to the increment or decrement
        // buttons.
        defaults2.put(scrollbarStr + ".width", DpiScaler.scale(13));
        defaults2.put(scrollbarStr + ".decrementButtonGap", 0);
        defaults2.put(scrollbarStr + ".incrementButtonGap", 0);
        defaults2.put(scrollbarStr + ".alwaysShowThumb", false);
        // The minimum thumb is twice DarkScrollBarUI.thumbThickness in both directions, so a
        // thickness of 6 gives 12 by 12. The maximum is capped at 8192.
        defaults2.put(scrollbarStr + ".minimumThumbSize", new Dimension(DarkScrollBarUI.thumbThickness * 2,
                DarkScrollBarUI.thumbThickness * 2));
        defaults2.put(scrollbarStr + ".maximumThumbSize", new Dimension(8192, 8192));
        defaults2.put(scrollbarStr + ".thumbHeight", DarkScrollBarUI.thumbThickness);
        // A size of 0 for the scroll bar buttons leaves no room for arrow buttons.
        defaults2.put(scrollbarStr + ":\"ScrollBar.button\".size", 0);
    }

    private void installScrollPane(UIDefaults defaults2) {
        String scrollPaneStr = "ScrollPane";
        // 3 scaled pixels surround the scroll pane content on every side, with zero insets around
        // the viewport border.
        Insets scrollPaneInsets = DpiScaler.scaleInsets(3, 3, 3, 3);
        defaults2.put(scrollPaneStr + ".contentMargins", scrollPaneInsets);
        defaults2.put(scrollPaneStr + ".viewportBorderInsets", ThemeConstants.ZERO_INSETS);
    }

    private void installTree(UIDefaults defaults2) {
        String treeStr = "Tree";

        defaults2.put(treeStr + ".textForeground", textColor);
        // Selected tree text keeps the normal text color, so only the background marks a
        // selection.
        defaults2.put(treeStr + ".selectionForeground", textColor);
        // The inactive selection and highlight colors carry alpha values of 80, 128 and 170 out of
        // 255, so they blend with the row background beneath them.
        defaults2.put(treeStr + ".selectionBackgroundInactive", new Color(90, 90, 90, 80));
        defaults2.put(treeStr + ".dropCellBackground", selectionBackgroundColor);
        defaults2.put(treeStr + ".dropCellForeground", new Color(143, 173, 204));
        defaults2.put(treeStr + ".highlightColor", new Color(51, 65, 81, 128));
        defaults2.put(treeStr + ".highlightColorInactive", new Color(60, 60, 60, 170));

        defaults2.put(treeStr + ".background", blueGreyColor);
        defaults2.put(treeStr + ".textBackground", blueGreyColor);

        Insets rendererMargins = DpiScaler.scaleInsetsResource(2, 0, 1, 5);
        defaults2.put(treeStr + ".rendererMargins", rendererMargins);

        // Children are indented 8 scaled pixels left and 12 right of their parent's handle.
        defaults2.put(treeStr + ".leftChildIndent", DpiScaler.scale(8));
        defaults2.put(treeStr + ".rightChildIndent", DpiScaler.scale(12));

        // Both folder icons are built once, for readable and writable folders. The closed folder
        // icon also serves as the leaf icon, so leaves and collapsed folders look alike.
        Icon coll = FileIconBuilder.forKind(FileKind.FOLDER).withStates(FileState.READABLE, FileState.WRITEABLE).build();
        Icon exp = FileIconBuilder.forKind(FileKind.FOLDER_OPEN).withStates(FileState.READABLE, FileState.WRITEABLE).build();

        defaults2.put(treeStr + ".closedIcon", coll);
        defaults2.put(treeStr + ".openIcon", exp);
        defaults2.put(treeStr + ".leafIcon", coll);

        // Collapsed and expanded handles use the same arrow color whether or not the row is
        // selected. Each key gets its own painter with identical arguments.
        defaults2.put(treeStr + "[Enabled].collapsedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.RIGHT));
        defaults2.put(treeStr + "[Enabled+Selected].collapsedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.RIGHT));
        defaults2.put(treeStr + "[Enabled].expandedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.DOWN));
        defaults2.put(treeStr + "[Enabled+Selected].expandedIconPainter", new NavigatorArrowIconPainter(arrowColor, Direction.DOWN));
    }

    private void installTable(UIDefaults defaults2) {
        String tableStr = "Table";

        // @formatter:off
        final TableHeaderPainter headerPainter = new TableHeaderPainter();
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[Enabled].backgroundPainter", headerPainter);
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", headerPainter);
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", headerPainter);
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", headerPainter);
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[MouseOver].backgroundPainter", headerPainter);
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\"[Pressed].backgroundPainter", headerPainter);
        // Header cells get content margins of 2, 6, 4 and 6 scaled pixels.
        defaults2.put(tableStr + "Header:\"TableHeader.renderer\".contentMargins", DpiScaler.scaleInsets(2, 6, 4, 6));
        defaults2.put(tableStr + "Header[Enabled].ascendingSortIconPainter", new TableHeaderSortIconPainter(
                SortOrder.ASCENDING));
        defaults2.put(tableStr + "Header[Enabled].descendingSortIconPainter", new TableHeaderSortIconPainter(
                SortOrder.DESCENDING));

        // Copies the four ints from headerInsets as computed in getDefaults (for example 2 or 3,
        // then 6, 2 and 8 before scaling). Because EmptyBorder takes the ints, later changes to
        // headerInsets do not reach this border.
        defaults2.put(
                tableStr + ".cellNoFocusBorder", 
                new BorderUIResource(new EmptyBorder(this.headerInsets.top, this.headerInsets.left, this.headerInsets.bottom,
                        this.headerInsets.right)));

        defaults2.put(tableStr + "[Enabled+Selected].textForeground", selectedTextColor);
        defaults2.put(tableStr + "[Enabled+Selected].textBackground", ThemeConstants.DEEP_BLUE_GRAY);
        defaults2.put(tableStr + ".textForeground", textColor);
        defaults2.put(tableStr + ".textBackground", ThemeConstants.DARK_GRAY);
        defaults2.put(tableStr + ".inactiveTextBackground", ThemeConstants.STEEL_GRAY);
        // The focus border is turned off and the inactive background on. Unselected rows alternate
        // between DARK_GRAY and CHARCOAL through alternateRowColor.
        defaults2.put(tableStr + ".drawFocusBorder", false);
        defaults2.put(tableStr + ".drawInactiveBackground", true);
        defaults2.put(tableStr + ".alternateRowColor", ThemeConstants.CHARCOAL);
        // @formatter:on
    }

    private void installList(UIDefaults defaults2) {
        String listStr = "List";

        // UIDefaults resolves a LazyValue on its first lookup and stores the result, so the
        // ListItemRenderer is created when a list first asks for it rather than while this table
        // is built.
        defaults2.put(listStr + ".cellRenderer", new UIDefaults.LazyValue() {
            @Override
            public Object createValue(UIDefaults table) {
                return new ListItemRenderer();
            }
        });

        defaults2.put(listStr + ".textBackground", ThemeConstants.DARK_GRAY);
        defaults2.put(listStr + ".inactiveTextBackground", ThemeConstants.STEEL_GRAY);
        // These mirror the table settings: no focus border, and a separate background when the
        // list is inactive.
        defaults2.put(listStr + ".drawFocusBorder", false);
        defaults2.put(listStr + ".drawInactiveBackground", true);

        // @formatter:off
        defaults2.put(listStr + "[Selected].textForeground", selectedTextColor);
        defaults2.put(listStr + "[Selected].textBackground", ThemeConstants.DEEP_BLUE_GRAY);
        // @formatter:on
    }

    private void installMenus(UIDefaults defaults2) {
        String menuStr = "Menu";
        String menuItemStr = "MenuItem";
        String checkboxMenuItemStr = "CheckBoxMenuItem";
        String menubarStr = "MenuBar";

        // Shared highlight painter that fills the whole area with the text field background, since
        // all its margins are zero. It restores the previous graphics color so later painting is
        // not tinted.
        Painter backgroundPainter = new Painter() {
            private Insets margins = new Insets(0, 0, 0, 0);

            @Override
            public void paint(Graphics2D g2d, Object obj, int width, int height) {
                Color c = g2d.getColor();
                g2d.setColor(textFieldBackgroundColor);
                g2d.fillRect(margins.left, margins.top,
                        width - margins.right - margins.left,
                        height - margins.top - margins.bottom);
                g2d.setColor(c);
            }
        };

        // Separator margins are scaled from 4 on top and bottom, and the top then gets one more
        // pixel.
        Insets itemInsets = DpiScaler.scaleInsetsResource(4, 0, 4, 0);
        ++itemInsets.top;
        defaults2.put("PopupMenuSeparator.contentMargins", itemInsets);
        itemInsets = DpiScaler.scaleInsetsResource(6, 1, 6, 1);
        defaults2.put("PopupMenu.contentMargins", itemInsets);
        defaults2.put("PopupMenu.border", BorderFactory.createLineBorder(darkBackground));
        defaults2.put("PopupMenu.background", popupBackgroundColor);
        // Fills with popupBackgroundColor and outlines with darkBackground. The outline is drawn
        // at w - 1 and h - 1 so its right and bottom edges fall inside the painted area.
        defaults2.put("PopupMenu[Enabled].backgroundPainter", (Painter<Object>) (g, c, w, h) -> {
            Color color = g.getColor();
            g.setColor(popupBackgroundColor);
            g.fillRect(0, 0, w, h);
            g.setColor(darkBackground);
            g.drawRect(0, 0, w - 1, h - 1);
            g.setColor(color);
        });

        // Check marks are full light gray for enabled and hovered selected items and dimmed for
        // disabled selected ones.
        CheckMarkPainter paintC = new CheckMarkPainter(ThemeConstants.LIGHT_GRAY);
        CheckMarkPainter paintCC = new CheckMarkPainter(ThemeConstants.LIGHT_GRAY_DIM);

        // @formatter:off
        defaults2.put(menuStr + ".contentMargins", DarkMenuItemUI.defaultMargins);
        defaults2.put(menuItemStr + ".contentMargins", DarkMenuItemUI.defaultMargins);
        defaults2.put(checkboxMenuItemStr + ".contentMargins", DarkMenuItemUI.defaultMargins);

        defaults2.put(menuItemStr + "[Enabled].textForeground", textColor);
        defaults2.put(checkboxMenuItemStr + "[Enabled].textForeground", textColor);

        defaults2.put(menuItemStr + "[Disabled].textForeground", disabledTextColor);
        defaults2.put(checkboxMenuItemStr + "[Disabled].textForeground", disabledTextColor);
        // The disabled text color is stored under three key forms for both plain and check box
        // menu items.
        defaults2.put(menuItemStr + ".disabled", disabledTextColor);
        defaults2.put(checkboxMenuItemStr + ".disabled", disabledTextColor);
        defaults2.put(menuItemStr + ".disabledText", disabledTextColor);
        defaults2.put(checkboxMenuItemStr + ".disabledText", disabledTextColor);

        // The same highlight painter is used on hover for items, for selected menus and for
        // selected menus in the menu bar.
        defaults2.put(menuItemStr + "[MouseOver].backgroundPainter", backgroundPainter);
        defaults2.put(checkboxMenuItemStr + "[MouseOver].backgroundPainter", backgroundPainter);
        defaults2.put(checkboxMenuItemStr + "[MouseOver+Selected].backgroundPainter", backgroundPainter);

        defaults2.put(checkboxMenuItemStr + "[Enabled+Selected].checkIconPainter", paintC);
        defaults2.put(checkboxMenuItemStr + "[MouseOver+Selected].checkIconPainter", paintC);
        defaults2.put(checkboxMenuItemStr + "[Disabled+Selected].checkIconPainter", paintCC);

        defaults2.put(menuStr + "[Enabled+Selected].backgroundPainter", backgroundPainter);
        defaults2.put(menuStr + "[Enabled].textForeground", textColor);
        defaults2.put(menuStr + "[Disabled].textForeground", disabledTextColor);
        // These read "text" and "nimbusDisabledText" back from the table, so they get the colors
        // installColors stored earlier in getDefaults. Enabled and Enabled+Selected receive
        // separate painters with identical arguments.
        defaults2.put(menuStr + "[Enabled].arrowIconPainter", new ArrowIconPainter(
                (Paint) defaults2.get("text"), ArrowIconPainter.Size.MEDIUM, Direction.RIGHT));
        defaults2.put(menuStr + "[Enabled+Selected].arrowIconPainter", new ArrowIconPainter(
                (Paint) defaults2.get("text"), ArrowIconPainter.Size.MEDIUM, Direction.RIGHT));
        defaults2.put(menuStr + "[Disabled].arrowIconPainter", new ArrowIconPainter(
                (Paint) defaults2.get("nimbusDisabledText"), ArrowIconPainter.Size.MEDIUM, Direction.RIGHT));

        // The menu bar gets 2 and 6 scaled pixels of margin, and its menus get 1, 4, 2 and 4.
        defaults2.put(menubarStr + ".contentMargins", DpiScaler.scaleInsetsResource(2, 6, 2, 6));
        defaults2.put(menubarStr + ":Menu.contentMargins", DpiScaler.scaleInsetsResource(1, 4, 2, 4));
        defaults2.put(menubarStr + ".background", blueGreyColor);
        defaults2.put(menubarStr + ".foreground", textColor);
        // The menu bar background is drawn by EMPTY_PAINTER.
        defaults2.put(menubarStr + "[Enabled].backgroundPainter", ThemeConstants.EMPTY_PAINTER);

        defaults2.put(menubarStr + ":Menu[Enabled].textForeground", textColor);
        defaults2.put(menubarStr + ":Menu[Enabled].background", blueGreyColor);
        // Menus in the menu bar get EMPTY_PAINTER as their arrow painter in both the enabled and
        // the selected state.
        defaults2.put(menubarStr + ":Menu[Enabled].arrowIconPainter", ThemeConstants.EMPTY_PAINTER);

        defaults2.put(menubarStr + ":Menu[Selected].textForeground", textColor);
        defaults2.put(menubarStr + ":Menu[Selected].backgroundPainter", backgroundPainter);
        defaults2.put(menubarStr + ":Menu[Selected].arrowIconPainter", ThemeConstants.EMPTY_PAINTER);
        // @formatter:on
    }

    private void installDatePicker(UIDefaults defaults2) {
        String str = "JXDatePicker";
        String monthStr = "JXMonthView";
        Size iconStyle = Size.REGULAR;

        // All three date picker icons are light gray at regular size and are created once while
        // the table is built.
        Icon icon = SwingResources.getIcon(IconName.CALENDAR.onHoverStart(), iconStyle, ThemeConstants.LIGHT_GRAY);
        Icon monthLeftIcon = SwingResources.getIcon(IconName.ANGLE_LEFT.onHoverStart(), iconStyle, ThemeConstants.LIGHT_GRAY);
        Icon monthRightIcon = SwingResources.getIcon(IconName.ANGLE_RIGHT.onHoverStart(), iconStyle, ThemeConstants.LIGHT_GRAY);

        defaults2.put(str + ".arrowIcon", icon);
        // The long format is a fixed day/month/year pattern and the short one a fixed month/day.
        // The medium format follows the default locale's SHORT date pattern as it stands when
        // getDefaults first runs.
        defaults2.put(str + ".longFormat", "dd/MM/yyyy");
        defaults2.put(str + ".mediumFormat", ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern());
        defaults2.put(str + ".shortFormat", "MM/dd");

        // The month view uses the same GRAPHITE, CHARCOAL and SLATE_BLUE palette as the combo box
        // and table, with ORANGE for flagged days.
        defaults2.put(monthStr + ".background", ThemeConstants.GRAPHITE);
        defaults2.put(monthStr + ".foreground", ThemeConstants.LIGHT_GRAY);
        defaults2.put(monthStr + ".monthStringBackground", ThemeConstants.CHARCOAL);
        defaults2.put(monthStr + ".monthStringForeground", ThemeConstants.LIGHT_GRAY);
        defaults2.put(monthStr + ".daysOfTheWeekForeground", ThemeConstants.LIGHT_GRAY_HALF);
        defaults2.put(monthStr + ".selectedBackground", ThemeConstants.SLATE_BLUE);
        defaults2.put(monthStr + ".selectedForeground", ThemeConstants.LIGHT_GRAY);
        defaults2.put(monthStr + ".unselectableDayForeground", ThemeConstants.LIGHT_GRAY);
        defaults2.put(monthStr + ".flaggedDayForeground", ThemeConstants.ORANGE);
        // monthDownFileName receives the left angle icon and monthUpFileName the right angle icon,
        // both as Icon objects.
        defaults2.put(monthStr + ".monthDownFileName", monthLeftIcon);
        defaults2.put(monthStr + ".monthUpFileName", monthRightIcon);
    }
}
