/*
 * Builds a dark Swing look and feel on top of Nimbus by taking the Nimbus defaults table once and
 * overwriting entries in it. getDefaults builds the table on the first call, caches it, and
 * returns the same table afterwards. Between those points it computes text field margins and table
 * cell insets into fields, registers delegate class names, and calls the put helpers in a fixed
 * order. putTextFieldDefaults and putTableDefaults read those fields, and putMenuDefaults reads
 * colors that putBaseColors stored, so the order matters. The first call also changes process-wide
 * state: tooltip timing, the shared popup factory and the layout button order.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.platform.Platform;
import de.lanteno.swing.ButtonFonts;
import de.lanteno.swing.IconName;
import de.lanteno.swing.IconSize;
import de.lanteno.swing.SwingResources;
import de.lanteno.swing.Theme;
import de.lanteno.swing.f.AccessFlag;
import de.lanteno.swing.f.LocationType;
import de.lanteno.swing.f.StatusIconBuilder;
import de.lanteno.swing.table.ListCellStyler;
import de.lanteno.swing.scale.ScaleUtils;
import de.lanteno.swing.scale.SystemFont;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter.Direction;
import de.lanteno.swing.plaf.dark.painter.ArrowIconPainter.Size;
import de.lanteno.swing.plaf.dark.painter.CheckMarkPainter;
import de.lanteno.swing.plaf.dark.painter.FocusedTextFieldBorderPainter;
import de.lanteno.swing.plaf.dark.painter.NavigatorArrowIconPainter;
import de.lanteno.swing.plaf.dark.painter.ProgressBarPainter;
import de.lanteno.swing.plaf.dark.painter.SliderThumbPainter;
import de.lanteno.swing.plaf.dark.painter.SliderTrackPainter;
import de.lanteno.swing.plaf.dark.painter.TabbedPaneTabAreaPainter;
import de.lanteno.swing.plaf.dark.painter.TabbedPaneTabPainter;
import de.lanteno.swing.plaf.dark.painter.TabbedPaneTabPainter.State;
import de.lanteno.swing.plaf.dark.painter.TableHeaderPainter;
import de.lanteno.swing.plaf.dark.painter.TableHeaderSortIconPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBackgroundPainter;
import de.lanteno.swing.plaf.dark.painter.TextFieldBorderPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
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

/**
 * Only getDefaults is overridden; every other look-and-feel behaviour comes from
 * NimbusLookAndFeel. The static painters and colors are shared by all instances and are registered
 * under many keys at once.
 */
public class DarkLookAndFeel extends NimbusLookAndFeel {

    /**
     * Stays null until the first getDefaults call. After that the same table is returned, so scale
     * or font values that change later are not picked up by this instance.
     */
    private UIDefaults cachedDefaults = null;

    /**
     * One instance serves the Enabled border state of every text component key, so any state this
     * painter keeps is shared across all of them.
     */
    public static final TextFieldBorderPainter textFieldBorderPainter = new TextFieldBorderPainter();
    /**
     * Same painter type with a translucent black (alpha 90 of 255), used only for Disabled border
     * states outside TextArea.
     */
    public static final TextFieldBorderPainter disabledTextFieldBorderPainter = new TextFieldBorderPainter(
            new Color(0, 0, 0, 90));
    /**
     * Registered for Focused border states, and for TextArea only when it is not inside a scroll
     * pane.
     */
    public static final FocusedTextFieldBorderPainter focusedTextFieldBorderPainter = new FocusedTextFieldBorderPainter();
    public static final TextFieldBackgroundPainter textFieldBackgroundPainter = new TextFieldBackgroundPainter();

    /**
     * Wrapped in ColorUIResource so Swing treats it as a look-and-feel value that updateUI may
     * replace, not as a color set by the application.
     */
    static final ColorUIResource controlColor = new ColorUIResource(Theme.DARK_36);
    /**
     * Plain Color copy of controlColor for code that sets colors directly on components; unlike a
     * UIResource, Swing keeps such a value when the UI is reinstalled.
     */
    public static final Color controlAwtColor = toAwtColor(controlColor);

    static final ColorUIResource blueGreyColor = new ColorUIResource(Theme.CHARCOAL);
    static final ColorUIResource textColor = new ColorUIResource(Theme.SURFACE_COLOR);
    static final ColorUIResource selectedTextColor = new ColorUIResource(Theme.WHITE);
    static final ColorUIResource foregroundColor = new ColorUIResource(Theme.WHITE_216);
    static final ColorUIResource headerTextColor = new ColorUIResource(Theme.WHITE_156);
    static final ColorUIResource disabledTextColor = new ColorUIResource(Theme.DISABLED_TEXT);
    static final ColorUIResource hoverBackgroundColor = new ColorUIResource(Theme.BLUE_63);
    static final ColorUIResource selectionBackgroundColor = new ColorUIResource(Theme.PRIMARY_BLUE);
    public static final Color selectionBackgroundAwtColor = toAwtColor(selectionBackgroundColor);
    static final ColorUIResource toolTipBackgroundColor = new ColorUIResource(Theme.SLATE);
    static final ColorUIResource toolTipForegroundColor = new ColorUIResource(Theme.SURFACE_COLOR);
    static final ColorUIResource popupBackgroundColor = new ColorUIResource(Theme.DARK_60);
    static final ColorUIResource iconColor = new ColorUIResource(Theme.FOCUS_OVERLAY);

    /**
     * Copies all four RGBA channels into a new Color, so the result is no longer a UIResource. The
     * alpha is kept, so translucent theme colors stay translucent.
     */
    private static Color toAwtColor(ColorUIResource color) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    private static final Logger log = LoggerFactory.getLogger(DarkLookAndFeel.class);
    /**
     * registerUIClass appends "<key>UI" to this prefix. Each registered key therefore needs a
     * class named Dark<key>UI in this package.
     */
    private static final String uiClassPrefix = "de.lanteno.swing.plaf.dark.Dark";

    /**
     * Computed in getDefaults before putTextFieldDefaults runs, and shared as one Insets object by
     * all five text component keys.
     */
    private Insets textFieldMargins;
    /**
     * Computed in getDefaults and read only by putTableDefaults to build the table cell border. It
     * is null until getDefaults has reached that point.
     */
    private Insets cellInsets;

    /**
     * Called only on macOS. It replaces Lucida Grande and Serif fonts with the system font and
     * then pins the menu fonts.
     */
    private static void replaceFonts(UIDefaults defaults) {
        FontUIResource defaultFont = ScaleUtils.getSystemFont().font;
        // The keys are copied first because the loop calls put on the same table. UIDefaults is a
        // Hashtable, and its key-set iterator fails fast when the table changes during iteration.
        Set<Object> keys = new HashSet<>(defaults.keySet());
        for (Object entry : keys) {
            if (!(entry instanceof String)) {
                continue;
            }
            String key = (String) entry;
            // The check ignores case, so both "Label.font" and "defaultFont" match.
            if (!key.toLowerCase().endsWith("font")) {
                continue;
            }
            Object fontCandidate = defaults.get(entry);
            // Values that are not FontUIResource, such as lazy or application-set fonts, are left
            // alone.
            if (!(fontCandidate instanceof FontUIResource)) {
                continue;
            }
            FontUIResource font = (FontUIResource) fontCandidate;
            // Only these two families are replaced; any other family keeps the font Nimbus chose.
            if (font.getFamily().equals("Lucida Grande") || font.getFamily().equals("Serif")) {
                defaults.put(entry, defaultFont);
            }
        }
        // Applied after the loop, so the three menu keys always end up with a scaled 12pt Lucida
        // Grande, even if the loop had just replaced them with the system font.
        FontUIResource menuFont = ScaleUtils.font("Lucida Grande", 12f, Font.PLAIN);
        defaults.put("Menu.font", menuFont);
        defaults.put("MenuItem.font", menuFont);
        defaults.put("MenuItem.acceleratorFont", menuFont);
    }

    @Override
    public UIDefaults getDefaults() {
        if (this.cachedDefaults != null) {
            return this.cachedDefaults;
        }

        // Every later put overrides an entry that Nimbus already placed here.
        this.cachedDefaults = super.getDefaults();

        if (Platform.isMac()) {
            replaceFonts(this.cachedDefaults);
        }

        SystemFont sf = ScaleUtils.getSystemFont();
        float systemScale = ScaleUtils.getSystemScale();
        float userScale = ScaleUtils.getUserScale();
        log.info("System font {}pt '{}', sysScale={}, userScale={}", sf.size, sf.family, systemScale, userScale);

        // Tooltips appear after 600 ms, stay until the mouse leaves (dismiss delay
        // Integer.MAX_VALUE ms), and reshow after 200 ms. ToolTipManager is a shared singleton, so
        // this affects the whole application.
        ToolTipManager.sharedInstance().setInitialDelay(600);
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        ToolTipManager.sharedInstance().setReshowDelay(200);

        // Every platform other than macOS, not only Windows, gets the Windows bindings.
        if (Platform.isMac()) {
            MacKeybindings.install(this.cachedDefaults);
        } else {
            WindowsKeybindings.install(this.cachedDefaults);
        }

        // Edits the MigLayout button order string in place: each "COA" becomes "CAO" and each
        // upper-case H becomes lower-case h. For example, "…COA…" becomes "…CAO…". The patterns
        // contain no regex metacharacters, so replaceAll works literally here.
        String buttonOrder = PlatformDefaults.getButtonOrder();
        if (buttonOrder != null) {
            String o1 = buttonOrder.replaceAll("COA", "CAO");
            String o2 = o1.replaceAll("H", "h");
            PlatformDefaults.setButtonOrder(o2);
        }

        // split the space between the row height and the font height into top and bottom margins
        JLabel label = new JLabel();
        // The label exists only to obtain FontMetrics for ButtonFonts.DEFAULT; it is never shown.
        FontMetrics m = label.getFontMetrics(ButtonFonts.DEFAULT);
        int fontHeight = m.getHeight();

        int targetHeight = ScaleUtils.scale(Theme.ROW_SIZE.height);
        int remainingHeight = targetHeight - fontHeight;
        // Integer division puts the odd pixel at the bottom. For example, a scaled row height of
        // 24 and a font height of 15 leave 9 pixels: 4 on top (margin) and 5 at the bottom
        // (remainingHeight - margin).
        int margin = remainingHeight / 2;
        // INSETS_TOP_1 is added without scaling, while the two other inset constants pass through
        // ScaleUtils.scale.
        int topMargin = Theme.INSETS_TOP_1.top + ScaleUtils.scale(Theme.INSETS_2.top)
                + ScaleUtils.scale(Theme.INSETS_2_12.top) + margin;
        int bottomMargin = Theme.INSETS_TOP_1.bottom + ScaleUtils.scale(Theme.INSETS_2.bottom)
                + ScaleUtils.scale(Theme.INSETS_2_12.bottom) + remainingHeight - margin;
        // Insets takes (top, left, bottom, right), so the left and right padding reuse topMargin.
        this.textFieldMargins = new Insets(topMargin, topMargin, bottomMargin, topMargin);

        // textfield and cell renderer should have the same height to be aligned;
        // when the remaining height is odd, the bottom cell inset gets one extra pixel
        boolean fix = (ScaleUtils.scale(20) - fontHeight) % 2 == 1;

        int sideMargin = ScaleUtils.scale(2);
        int extraVerticalMargin = ScaleUtils.scale(2);
        int extraIndentMargin = ScaleUtils.scale(6);
        int extraIconMargin = ScaleUtils.scale(8);
        if (fix) {
            extraVerticalMargin++;
        }
        // Insets takes (top, left, bottom, right), so the positions are: sideMargin on top,
        // extraIndentMargin on the left, extraVerticalMargin at the bottom and extraIconMargin on
        // the right. At scale 1 this gives (2, 6, 2 or 3, 8).
        this.cellInsets = new Insets(sideMargin, extraIndentMargin, extraVerticalMargin, extraIconMargin);

        // ui delegates
        registerUIClass(this.cachedDefaults, "Button");
        registerUIClass(this.cachedDefaults, "CheckBoxMenuItem");
        registerUIClass(this.cachedDefaults, "ComboBox");
        registerUIClass(this.cachedDefaults, "FormattedTextField");
        registerUIClass(this.cachedDefaults, "Label");
        registerUIClass(this.cachedDefaults, "SelectableLabel");
        registerUIClass(this.cachedDefaults, "Menu");
        registerUIClass(this.cachedDefaults, "MenuItem");
        registerUIClass(this.cachedDefaults, "PasswordField");
        registerUIClass(this.cachedDefaults, "RadioButtonMenuItem");
        registerUIClass(this.cachedDefaults, "ScrollBar");
        registerUIClass(this.cachedDefaults, "ScrollPane");
        registerUIClass(this.cachedDefaults, "Slider");
        registerUIClass(this.cachedDefaults, "Spinner");
        registerUIClass(this.cachedDefaults, "SplitPane");
        registerUIClass(this.cachedDefaults, "TabbedPane");

        registerUIClass(this.cachedDefaults, "TextArea");
        registerUIClass(this.cachedDefaults, "TextField");

        registerUIClass(this.cachedDefaults, "ToggleButton");
        registerUIClass(this.cachedDefaults, "Tree");
        registerUIClass(this.cachedDefaults, "XList");
        registerUIClass(this.cachedDefaults, "Table");

        // Replaces the JVM-wide popup factory, so every popup created afterwards, by any look and
        // feel, goes through DarkPopupFactory.
        PopupFactory.setSharedInstance(new DarkPopupFactory());
        // The basic tooltip delegate reads ToolTip.background, ToolTip.foreground and
        // ToolTip.border, which putToolTipDefaults sets, instead of Nimbus painters.
        this.cachedDefaults.put("ToolTipUI", "javax.swing.plaf.basic.BasicToolTipUI");
        // putBaseColors must come before putMenuDefaults, which reads "text" and
        // "nimbusDisabledText" back from this table to color the menu arrows.
        putBaseColors(this.cachedDefaults);
        putDefaultFont(this.cachedDefaults);
        putLabelDefaults(this.cachedDefaults);
        putOptionPaneDefaults(this.cachedDefaults);
        putButtonDefaults(this.cachedDefaults);
        putComboBoxDefaults(this.cachedDefaults);
        putListDefaults(this.cachedDefaults);
        putMenuDefaults(this.cachedDefaults);
        putScrollBarDefaults(this.cachedDefaults);
        putScrollPaneDefaults(this.cachedDefaults);
        putSliderDefaults(this.cachedDefaults);
        putTableDefaults(this.cachedDefaults);
        putTabbedPaneDefaults(this.cachedDefaults);
        putTextFieldDefaults(this.cachedDefaults);
        putToolTipDefaults(this.cachedDefaults);
        putTreeDefaults(this.cachedDefaults);
        putProgressBarDefaults(this.cachedDefaults);

        // Runs after the put helpers, so the rescaled CheckBox, RadioButton and table sort icons
        // replace whatever was there before.
        scaleNimbusIcons(this.cachedDefaults);

        putDatePickerDefaults(this.cachedDefaults);

        return this.cachedDefaults;
    }

    /**
     * Does nothing unless the user scale is above 1; NaN also returns early because of the negated
     * comparison. Otherwise it reaches non-public Nimbus classes by reflection and rebuilds the
     * checkbox and radio icon painters with scaled insets and canvas size.
     */
    private void scaleNimbusIcons(UIDefaults defaults) {
        // nimbus ignores the user scale factor,
        // so we replace these icons with rescaled icons
        float userScale = ScaleUtils.getUserScale();
        if (!(userScale > 1)) {
            return;
        }
        try {
            String tableKey = "Table";
            String checkboxKey = "CheckBox";
            String radioKey = "RadioButton";
            String cacheKey = "javax.swing.plaf.nimbus.AbstractRegionPainter$PaintContext$CacheMode";
            Class<?> cacheClass = Class.forName(cacheKey);
            Method m = cacheClass.getDeclaredMethod("valueOf", String.class);
            // Calls the enum's static valueOf to get the FIXED_SIZES constant, because the enum
            // type cannot be named at compile time.
            Object fixedSize = m.invoke(null, "FIXED_SIZES");

            String lazyPainterKey = "javax.swing.plaf.nimbus.NimbusDefaults$LazyPainter";
            Class<?> lazyPainter = Class.forName(lazyPainterKey);
            // The parameter types must match the constructor signature exactly, including
            // primitive int, boolean and double; any mismatch throws NoSuchMethodException and
            // ends up in the catch below.
            Constructor<?> ctor = lazyPainter.getDeclaredConstructor(new Class[] { String.class, int.class,
                    Insets.class, Dimension.class, boolean.class, cacheClass, double.class, double.class });
            // Can throw a runtime exception where the Nimbus package is not open to reflection.
            // That is also caught below, and the icons then stay unscaled.
            ctor.setAccessible(true);

            String checkboxPainterKey = "javax.swing.plaf.nimbus.CheckBoxPainter";
            String radioPainterKey = "javax.swing.plaf.nimbus.RadioButtonPainter";

            // One Insets and one Dimension object are shared by all 28 painters created below.
            Insets d = ScaleUtils.insets(5, 5, 5, 5);
            Dimension size = ScaleUtils.dimension(18, 18);
            // Each state key is paired with its own painter state number, from 3 for Disabled up
            // to 16 for Disabled+Selected. The radio button block below repeats the same pairing.
            defaults.put("CheckBox[Disabled].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 3, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Enabled].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 4, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 5, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[MouseOver].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 6, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused+MouseOver].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 7, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Pressed].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 8, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused+Pressed].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 9, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 10, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 11, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Pressed+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 12, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused+Pressed+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 13, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[MouseOver+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 14, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Focused+MouseOver+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 15, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("CheckBox[Disabled+Selected].iconPainter",
                    ctor.newInstance(checkboxPainterKey, 16, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Disabled].iconPainter",
                    ctor.newInstance(radioPainterKey, 3, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Enabled].iconPainter",
                    ctor.newInstance(radioPainterKey, 4, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused].iconPainter",
                    ctor.newInstance(radioPainterKey, 5, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[MouseOver].iconPainter",
                    ctor.newInstance(radioPainterKey, 6, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused+MouseOver].iconPainter",
                    ctor.newInstance(radioPainterKey, 7, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Pressed].iconPainter",
                    ctor.newInstance(radioPainterKey, 8, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused+Pressed].iconPainter",
                    ctor.newInstance(radioPainterKey, 9, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 10, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 11, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Pressed+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 12, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused+Pressed+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 13, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[MouseOver+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 14, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Focused+MouseOver+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 15, d, size, false, fixedSize, 1.0D, 1.0D));
            defaults.put("RadioButton[Disabled+Selected].iconPainter",
                    ctor.newInstance(radioPainterKey, 16, d, size, false, fixedSize, 1.0D, 1.0D));

            // NimbusIcon requires 4 constructor arguments
            String nimbusIconKey = "javax.swing.plaf.nimbus.NimbusIcon";
            Class<?> nimbusIconClass = Class.forName(nimbusIconKey);
            // Looked up with the four-argument signature (String, String, int, int). The two
            // strings are the key prefix and the painter key name.
            Constructor<?> nimbusIconCtor = nimbusIconClass.getDeclaredConstructor(
                    new Class[] { String.class, String.class, int.class, int.class });
            nimbusIconCtor.setAccessible(true);
            // The icons are sized at a scaled 18 by 18, matching the 18 by 18 canvas given to the
            // painters above.
            defaults.put(checkboxKey + ".icon",
                    nimbusIconCtor.newInstance(checkboxKey, (String) "iconPainter", ScaleUtils.scale(18),
                            ScaleUtils.scale(18)));
            defaults.put(radioKey + ".icon",
                    nimbusIconCtor.newInstance(radioKey, (String) "iconPainter", ScaleUtils.scale(18),
                            ScaleUtils.scale(18)));

            // Stored under Table keys but built with the "TableHeader" prefix, which is the prefix
            // putTableDefaults uses for its sort icon painters. Both sort icons are a scaled 7 by
            // 7.
            defaults.put(tableKey + ".ascendingSortIcon",
                    nimbusIconCtor.newInstance(tableKey + "Header", "ascendingSortIconPainter", ScaleUtils.scale(7),
                            ScaleUtils.scale(7)));
            defaults.put(tableKey + ".descendingSortIcon", nimbusIconCtor.newInstance(tableKey + "Header",
                    "descendingSortIconPainter", ScaleUtils.scale(7), ScaleUtils.scale(7)));
        } catch (Exception e) {
            // Puts that ran before the failure stay in the table, so a failure partway through can
            // leave some states rescaled and others not.
            log.warn(
                    "Couldn't access nimbus classes to render CheckBox and RadioButton icons according to the user scale. "
                            + "Leaving it unscaled",
                    e);
        }
    }

    /**
     * Maps "<key>UI" to "de.lanteno.swing.plaf.dark.Dark<key>UI", e.g. "TreeUI" to
     * "de.lanteno.swing.plaf.dark.DarkTreeUI".
     */
    private void registerUIClass(UIDefaults defaults, String key) {
        String fullKey = key + "UI";
        // Overwrites any delegate Nimbus registered under the same key.
        defaults.put(fullKey, uiClassPrefix + fullKey);
    }

    private void putDefaultFont(UIDefaults defaults) {
        // Wrapped in a new FontUIResource so Swing treats it as a look-and-feel value. Nimbus
        // derives component fonts from this key unless a component key sets its own font, as the
        // Mac menu keys do.
        defaults.put("defaultFont", new FontUIResource(ScaleUtils.getSystemFont().font));
    }

    private void putBaseColors(UIDefaults defaults) {
        // The same control color is used for "control", "nimbusBase" and "nimbusLightBackground",
        // so base and light backgrounds coincide.
        defaults.put("control", controlColor);
        defaults.put("text", textColor);
        defaults.put("nimbusDisabledText", disabledTextColor);
        // Disabled text and inactive text share one color.
        defaults.put("textInactiveText", disabledTextColor);
        defaults.put("nimbusSelectedText", selectedTextColor);
        defaults.put("nimbusBlueGrey", blueGreyColor);

        defaults.put("nimbusBase", controlColor);
        defaults.put("nimbusFocus", Theme.BLUE_ALPHA);
        defaults.put("nimbusLightBackground", controlColor);
        // Both selection keys get the same blue, so Nimbus selection highlights match the table
        // and list selection colors used further down.
        defaults.put("nimbusSelectionBackground", selectionBackgroundColor);
        defaults.put("nimbusSelection", selectionBackgroundColor);
    }

    private void putLabelDefaults(UIDefaults defaults) {
        // Taken from the DarkLabelUI constant, so the delegate and the defaults table use the same
        // margins.
        defaults.put("Label" + ".contentMargins", DarkLabelUI.CONTENT_MARGINS);
    }

    private void putOptionPaneDefaults(UIDefaults defaults) {
        String key = "OptionPane";

        // Keys with a quoted part address a child component by its name. The dialog gets 15 pixels
        // on every side, the message area a 10-pixel bottom gap, and labels inside the message
        // area 10 pixels left, right and bottom.
        defaults.put(key + ".contentMargins", ScaleUtils.insets(15, 15, 15, 15));
        defaults.put(key + ":\"OptionPane.messageArea\".contentMargins", ScaleUtils.insets(0, 0, 10, 0));
        defaults.put(key + ":\"OptionPane.messageArea\":\"OptionPane.label\".contentMargins",
                ScaleUtils.insets(0, 10, 10, 10));
        defaults.put(key + ":\"OptionPane.separator\".contentMargins", ScaleUtils.insets(1, 0, 0, 0));
    }

    /**
     * Each progress bar state is paired with its own painter state number. The
     * Indeterminate+Finished states reuse the painter number of plain Indeterminate (8 when
     * disabled, 5 when enabled).
     */
    private void putProgressBarDefaults(UIDefaults defaults) {
        final String key = "ProgressBar";
        defaults.put(key + ".horizontalSize", ScaleUtils.dimension(150, 19));
        defaults.put(key + ".vertictalSize", ScaleUtils.dimension(19, 150));
        defaults.put(key + ".tileWidth", ScaleUtils.scale(27));
        defaults.put(key + "[Disabled].backgroundPainter", new ProgressBarPainter(2));
        defaults.put(key + "[Disabled].foregroundPainter", new ProgressBarPainter(6));
        defaults.put(key + "[Disabled+Finished].foregroundPainter", new ProgressBarPainter(7));
        defaults.put(key + "[Disabled+Indeterminate].foregroundPainter", new ProgressBarPainter(8));
        defaults.put(key + "[Disabled+Indeterminate+Finished].foregroundPainter", new ProgressBarPainter(8));
        defaults.put(key + "[Enabled].backgroundPainter", new ProgressBarPainter(1));
        defaults.put(key + "[Enabled].foregroundPainter", new ProgressBarPainter(3));
        defaults.put(key + "[Enabled+Finished].foregroundPainter", new ProgressBarPainter(4));
        defaults.put(key + "[Enabled+Indeterminate].foregroundPainter", new ProgressBarPainter(5));
        defaults.put(key + "[Enabled+Indeterminate+Finished].foregroundPainter", new ProgressBarPainter(5));
        defaults.put(key + "[Enabled].textForeground", new ColorUIResource(20, 20, 20));
        // Zero padding lets the indeterminate animation fill the whole bar.
        defaults.put(key + "[Enabled+Indeterminate].progressPadding", 0);
    }

    private void putButtonDefaults(UIDefaults defaults) {
        String key = "Button";

        // UIDefaults.put with a null value removes the key, so these two lines delete the Nimbus
        // button colors instead of storing null.
        defaults.put(key + ".background", null);
        defaults.put(key + ".foreground", null);

        key = "ColumnControlButton";

        // The column control action icon is a vertical-dots icon at regular size, tinted with the
        // focus overlay color.
        defaults.put(key + ".actionIcon", SwingResources.getIcon(IconName.VERTICAL_DOTS.path(), IconSize.REGULAR,
                Theme.FOCUS_OVERLAY));
        defaults.put(key + ".margin", ScaleUtils.insets(0, 0, 0, 4));
    }

    private void putComboBoxDefaults(UIDefaults defaults) {
        String key = "ComboBox";
        // Zero padding, with the popup and selection colors given as raw Theme colors.
        defaults.put(key + ".padding", new InsetsUIResource(0, 0, 0, 0));
        defaults.put(key + ".background", Theme.DARK_60);
        defaults.put(key + ".foreground", Theme.SURFACE_COLOR);
        defaults.put(key + ".selectionForeground", Theme.WHITE);
        defaults.put(key + ".selectionBackground", Theme.BLUE_63);
    }

    private void putTextFieldDefaults(UIDefaults defaults) {
        String key = "SearchField";

        // One icon instance serves the normal, pressed and rollover clear states, so the clear
        // button looks the same in all three. The search icon below is treated the same way.
        Icon clearIcon = SwingResources.getIcon(IconName.X_CIRCLE_EXACT.path(), IconSize.NATURAL,
                Theme.FOCUS_OVERLAY);
        defaults.put(key + ".clearIcon", clearIcon);
        defaults.put(key + ".clearPressedIcon", clearIcon);
        defaults.put(key + ".clearRolloverIcon", clearIcon);

        Icon searchIcon = SwingResources.getIcon(IconName.MAGNIFIER_EXACT.path(), IconSize.NATURAL,
                Theme.SURFACE_COLOR);
        defaults.put(key + ".icon", searchIcon);
        defaults.put(key + ".popupIcon", searchIcon);
        defaults.put(key + ".popupRolloverIcon", searchIcon);
        defaults.put(key + ".popupPressedIcon", searchIcon);
        defaults.put(key + ".buttonMargin", new InsetsUIResource(0, 0, 0, 0));

        // The spinner key targets the formatted text field inside a spinner's editor panel, so the
        // spinner's text matches the plain text fields.
        String[] keys = new String[] { "TextField", "TextArea", "FormattedTextField",
                "Spinner:Panel:\"Spinner.formattedTextField\"", "PasswordField" };
        for (String baseKey : keys) {
            defaults.put(baseKey + ".textBackground", hoverBackgroundColor);

            // Relies on getDefaults having computed textFieldMargins before this helper runs;
            // otherwise the margins would be null.
            defaults.put(baseKey + ".contentMargins", this.textFieldMargins);
            defaults.put(baseKey + ".inactiveForeground", Theme.DISABLED_TEXT);
            defaults.put(baseKey + "[Enabled].backgroundPainter", textFieldBackgroundPainter);
            defaults.put(baseKey + "[Disabled].backgroundPainter", Theme.EMPTY_PAINTER);

            // For TextArea, borders are set only for the NotInScrollPane states; the other four
            // keys get Enabled, Disabled and Focused border painters plus disabled text color.
            if (baseKey.equals("TextArea")) {
                defaults.put(baseKey + "[Enabled+NotInScrollPane].borderPainter", textFieldBorderPainter);
                defaults.put(baseKey + "[Focused+NotInScrollPane].borderPainter", focusedTextFieldBorderPainter);
            } else {
                defaults.put(baseKey + "[Enabled].borderPainter", textFieldBorderPainter);
                defaults.put(baseKey + "[Disabled].borderPainter", disabledTextFieldBorderPainter);
                defaults.put(baseKey + "[Disabled].textForeground", Theme.DISABLED_TEXT);
                defaults.put(baseKey + "[Focused].borderPainter", focusedTextFieldBorderPainter);
                String formattedTextFieldKey = "Spinner:Panel:\"Spinner.formattedTextField\"";
                // Only the spinner field gets a Focused background painter, so it keeps the same
                // background when it has focus.
                if (formattedTextFieldKey.equals(baseKey)) {
                    defaults.put(baseKey + "[Focused].backgroundPainter", textFieldBackgroundPainter);
                }
            }
        }

        // DOWN arrows serve the previous button and UP arrows the next button. Hover, pressed and
        // the focused variants use the OVERLAY_200 color.
        ArrowIconPainter enabledButtonPainter = new ArrowIconPainter(Theme.FOCUS_OVERLAY, Size.MEDIUM, Direction.DOWN);
        ArrowIconPainter mousePressedButtonPainter = new ArrowIconPainter(Theme.OVERLAY_200, Size.MEDIUM,
                Direction.DOWN);
        ArrowIconPainter enabledButtonPainter2 = new ArrowIconPainter(Theme.FOCUS_OVERLAY, Size.MEDIUM, Direction.UP);
        ArrowIconPainter mousePressedButtonPainter2 = new ArrowIconPainter(Theme.OVERLAY_200, Size.MEDIUM, Direction.UP);

        keys = new String[] { "Spinner:\"Spinner.previousButton\"", "Spinner:\"Spinner.nextButton\"" };
        for (String baseKey : keys) {

            // The spinner buttons are a scaled 18 pixels.
            defaults.put(baseKey + ".size", ScaleUtils.scale(18));

            // Putting null removes each key, so these spinner button states paint no background.
            defaults.put(baseKey + "[Enabled].backgroundPainter", null);
            defaults.put(baseKey + "[Disabled].backgroundPainter", null);
            defaults.put(baseKey + "[MouseOver].backgroundPainter", null);
            defaults.put(baseKey + "[Pressed].backgroundPainter", null);
            defaults.put(baseKey + "[Focused+MouseOver].backgroundPainter", null);
            defaults.put(baseKey + "[Focused+Pressed].backgroundPainter", null);

            // The button name decides the direction: keys containing "next" get UP arrows. In both
            // branches the Disabled state reuses the enabled painter.
            if (baseKey.contains("next")) {
                defaults.put(baseKey + "[Enabled].foregroundPainter", enabledButtonPainter2);
                defaults.put(baseKey + "[Disabled].foregroundPainter", enabledButtonPainter2);
                defaults.put(baseKey + "[MouseOver].foregroundPainter", mousePressedButtonPainter2);
                defaults.put(baseKey + "[Pressed].foregroundPainter", mousePressedButtonPainter2);
                defaults.put(baseKey + "[Focused+MouseOver].foregroundPainter", mousePressedButtonPainter2);
                defaults.put(baseKey + "[Focused+Pressed].foregroundPainter", mousePressedButtonPainter2);
            } else {
                defaults.put(baseKey + "[Enabled].foregroundPainter", enabledButtonPainter);
                defaults.put(baseKey + "[Disabled].foregroundPainter", enabledButtonPainter);
                defaults.put(baseKey + "[MouseOver].foregroundPainter", mousePressedButtonPainter);
                defaults.put(baseKey + "[Pressed].foregroundPainter", mousePressedButtonPainter);
                defaults.put(baseKey + "[Focused+MouseOver].foregroundPainter", mousePressedButtonPainter);
                defaults.put(baseKey + "[Focused+Pressed].foregroundPainter", mousePressedButtonPainter);
            }
        }
    }

    private void putToolTipDefaults(UIDefaults defaults) {
        String key = "ToolTip";
        // The basic tooltip delegate set in getDefaults reads these three keys: a scaled 6-pixel
        // empty border on every side, plus the two colors.
        defaults.put(key + ".border", new BorderUIResource.EmptyBorderUIResource(ScaleUtils.insets(6, 6, 6, 6)));

        defaults.put(key + ".background", toolTipBackgroundColor);
        defaults.put(key + ".foreground", toolTipForegroundColor);
    }

    private void putSliderDefaults(UIDefaults defaults) {
        String key = "Slider";
        // The thumb is a scaled 17 by 17.
        defaults.put("Slider.thumbWidth", ScaleUtils.scale(17));
        defaults.put("Slider.thumbHeight", ScaleUtils.scale(17));

        // Each slider track and thumb state is paired with a painter state number. The thumb uses
        // seven numbers, from 1 for Disabled to 7 for Pressed.
        defaults.put(key + ":SliderTrack[Disabled].backgroundPainter", new SliderTrackPainter(1));
        defaults.put(key + ":SliderTrack[Enabled].backgroundPainter", new SliderTrackPainter(2));

        defaults.put(key + ":SliderThumb[Disabled].backgroundPainter", new SliderThumbPainter(1));
        defaults.put(key + ":SliderThumb[Enabled].backgroundPainter", new SliderThumbPainter(2));
        defaults.put(key + ":SliderThumb[Focused].backgroundPainter", new SliderThumbPainter(3));
        defaults.put(key + ":SliderThumb[Focused+MouseOver].backgroundPainter", new SliderThumbPainter(4));
        defaults.put(key + ":SliderThumb[Focused+Pressed].backgroundPainter", new SliderThumbPainter(5));
        defaults.put(key + ":SliderThumb[MouseOver].backgroundPainter", new SliderThumbPainter(6));
        defaults.put(key + ":SliderThumb[Pressed].backgroundPainter", new SliderThumbPainter(7));
    }

    private void putScrollBarDefaults(UIDefaults defaults) {
        String key = "ScrollBar";
        defaults.put(key + ".width", ScaleUtils.scale(13));
        defaults.put(key + ".decrementButtonGap", 0);
        defaults.put(key + ".incrementButtonGap", 0);

        // With alwaysShowThumb false, the thumb is hidden when there is nothing to scroll.
        defaults.put(key + ".alwaysShowThumb", false);

        // The minimum thumb is twice DarkScrollBarUI.THUMB_HEIGHT on each side. The maximum is a
        // fixed 8192 that is not scaled.
        defaults.put(key + ".minimumThumbSize",
                new Dimension(DarkScrollBarUI.THUMB_HEIGHT * 2, DarkScrollBarUI.THUMB_HEIGHT * 2));
        defaults.put(key + ".maximumThumbSize", new Dimension(8192, 8192));
        defaults.put(key + ".thumbHeight", DarkScrollBarUI.THUMB_HEIGHT);

        // A size of 0 for the named scroll bar buttons, together with the zero gaps above, leaves
        // no room for arrow buttons.
        defaults.put(key + ":\"ScrollBar.button\".size", 0);
    }

    private void putScrollPaneDefaults(UIDefaults defaults) {
        String key = "ScrollPane";

        // Scroll panes get a scaled 3-pixel margin on every side, and the viewport border has no
        // insets.
        defaults.put(key + ".contentMargins", ScaleUtils.insets(3, 3, 3, 3));
        defaults.put(key + ".viewportBorderInsets", Theme.NO_INSETS);
    }

    private void putTreeDefaults(UIDefaults defaults) {
        String key = "Tree";

        defaults.put(key + ".textForeground", foregroundColor);
        defaults.put(key + ".selectionForeground", selectedTextColor);
        // Inactive selection and the highlight colors are translucent plain Colors, not
        // UIResources, with alphas of 80, 128 and 170.
        defaults.put(key + ".selectionBackgroundInactive", new Color(90, 90, 90, 80));

        defaults.put(key + ".dropCellBackground", selectionBackgroundColor);
        defaults.put(key + ".dropCellForeground", new Color(143, 173, 204));
        defaults.put(key + ".highlightColor", new Color(51, 65, 81, 128));
        defaults.put(key + ".highlightColorInactive", new Color(60, 60, 60, 170));

        defaults.put(key + ".background", blueGreyColor);
        defaults.put(key + ".textBackground", blueGreyColor);

        // Renderer margins are scaled insets (2, 0, 1, 5), in top, left, bottom, right order.
        defaults.put(key + ".rendererMargins", ScaleUtils.uiInsets(2, 0, 1, 5));

        defaults.put(key + ".leftChildIndent", ScaleUtils.scale(8));
        defaults.put(key + ".rightChildIndent", ScaleUtils.scale(12));

        // Both icons are built from the same readable and writeable flags; only the location type
        // differs, closed folder or open folder.
        Icon c = StatusIconBuilder.forLocation(LocationType.FOLDER)
                .withFlags(AccessFlag.READABLE, AccessFlag.WRITEABLE).build();
        Icon o = StatusIconBuilder.forLocation(LocationType.FOLDER_OPEN)
                .withFlags(AccessFlag.READABLE, AccessFlag.WRITEABLE).build();

        defaults.put(key + ".closedIcon", c);
        defaults.put(key + ".openIcon", o);
        // Leaves reuse the closed-folder icon, so leaves and collapsed nodes look alike.
        defaults.put(key + ".leafIcon", c);

        // The Selected states get new painters identical to the Enabled ones: RIGHT when collapsed
        // and DOWN when expanded, all in the icon color.
        defaults.put(key + "[Enabled].collapsedIconPainter", new NavigatorArrowIconPainter(iconColor, Direction.RIGHT));
        defaults.put(key + "[Enabled+Selected].collapsedIconPainter",
                new NavigatorArrowIconPainter(iconColor, Direction.RIGHT));
        defaults.put(key + "[Enabled].expandedIconPainter",
                new NavigatorArrowIconPainter(iconColor, Direction.DOWN));
        defaults.put(key + "[Enabled+Selected].expandedIconPainter",
                new NavigatorArrowIconPainter(iconColor, Direction.DOWN));
    }

    private void putTabbedPaneDefaults(UIDefaults defaults) {
        String key = "TabbedPane";

        defaults.put(key + ".contentMargins", ScaleUtils.insets(0, 0, 0, 0));

        // No tab run overlay, no tab overlap and no nudge of the selected label.
        defaults.put(key + ".tabRunOverlay", 0);
        defaults.put(key + ".tabOverlap", 0);
        defaults.put(key + ".nudgeSelectedLabel", false);

        // On Windows the bottom tab margin is one pixel larger than the top. At scale 1 that gives
        // 6 and 7, a total of 13 vertically, while other platforms use 7 and 7, a total of 14.
        if (Platform.isWindows()) {
            defaults.put(key + ":TabbedPaneTab.contentMargins",
                    new Insets(ScaleUtils.scale(6), ScaleUtils.scale(14), ScaleUtils.scale(6) + 1,
                            ScaleUtils.scale(14)));
        } else {
            defaults.put(key + ":TabbedPaneTab.contentMargins",
                    new Insets(ScaleUtils.scale(7), ScaleUtils.scale(14), ScaleUtils.scale(7),
                            ScaleUtils.scale(14)));
        }
        defaults.put(key + ":TabbedPaneTabArea.contentMargins", new Insets(0, 0, 0, 0));

        // One tab-area painter serves the Enabled, Enabled+MouseOver and Disabled states.
        TabbedPaneTabAreaPainter tabAreaBackgroundPainter = new TabbedPaneTabAreaPainter();
        defaults.put(key + ":TabbedPaneTabArea[Enabled].backgroundPainter", tabAreaBackgroundPainter);
        defaults.put(key + ":TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", tabAreaBackgroundPainter);

        defaults.put(key + ":TabbedPaneTabArea[Disabled].backgroundPainter", tabAreaBackgroundPainter);

        // Unselected tabs paint with DARK_36 and selected tabs with DARK_45. Disabled tabs reuse
        // the unselected painter.
        TabbedPaneTabPainter tabBackgroundPainter = new TabbedPaneTabPainter(State.NORMAL, Theme.DARK_36);
        TabbedPaneTabPainter tabSelectedBackgroundPainter = new TabbedPaneTabPainter(State.SELECTED, Theme.DARK_45);

        defaults.put(key + ":TabbedPaneTab[Enabled].backgroundPainter", tabBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Enabled+MouseOver].backgroundPainter", tabBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[MouseOver].backgroundPainter", tabBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Enabled].textForeground", foregroundColor);
        defaults.put(key + ":TabbedPaneTab[Selected].backgroundPainter", tabSelectedBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Pressed+Selected].backgroundPainter", tabSelectedBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[MouseOver+Selected].backgroundPainter", tabSelectedBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter",
                tabSelectedBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", tabSelectedBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Focused+Selected].backgroundPainter", tabSelectedBackgroundPainter);

        defaults.put(key + ":TabbedPaneTab[Selected].textForeground", selectedTextColor);
        // Hovered tabs use the selected text color even when they are not selected.
        defaults.put(key + ":TabbedPaneTab[MouseOver].textForeground", selectedTextColor);
        defaults.put(key + ":TabbedPaneTab[MouseOver+Selected].textForeground", selectedTextColor);
        defaults.put(key + ":TabbedPaneTab[Focused+Pressed+Selected].textForeground", selectedTextColor);

        defaults.put(key + ":TabbedPaneTab[Disabled].backgroundPainter", tabBackgroundPainter);
        defaults.put(key + ":TabbedPaneTab[Disabled].textForeground", disabledTextColor);
    }

    private void putTableDefaults(UIDefaults defaults) {
        String key = "Table";

        // Sorted, Selected and all Pressed header states use the DARK_45 painter; Enabled, Focused
        // and MouseOver use DARK_36.
        TableHeaderPainter normalH = new TableHeaderPainter(Theme.DARK_36);
        TableHeaderPainter selectedH = new TableHeaderPainter(Theme.DARK_45);

        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled].backgroundPainter", normalH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled+Focused].backgroundPainter", normalH);

        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled+Focused+Sorted].backgroundPainter", selectedH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled+Sorted].backgroundPainter", selectedH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Sorted].backgroundPainter", selectedH);

        defaults.put(key + "Header:\"TableHeader.renderer\"[Selected].backgroundPainter", selectedH);

        defaults.put(key + "Header:\"TableHeader.renderer\"[MouseOver].backgroundPainter", normalH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Pressed].backgroundPainter", selectedH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled+Pressed].backgroundPainter", selectedH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Focused+Pressed].backgroundPainter", selectedH);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Enabled+Focused+Pressed].backgroundPainter", selectedH);

        defaults.put(key + "Header:\"TableHeader.renderer\".contentMargins", ScaleUtils.insets(3, 6, 6, 6));
        defaults.put(key + "Header[Enabled].ascendingSortIconPainter",
                new TableHeaderSortIconPainter(SortOrder.ASCENDING));
        defaults.put(key + "Header[Enabled].descendingSortIconPainter",
                new TableHeaderSortIconPainter(SortOrder.DESCENDING));
        defaults.put(key + "Header.textForeground", headerTextColor);

        defaults.put(key + "Header:\"TableHeader.renderer\".textForeground", headerTextColor);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Sorted].textForeground", selectedTextColor);
        defaults.put(key + "Header:\"TableHeader.renderer\"[Selected].textForeground", selectedTextColor);
        defaults.put(key + "Header:\"TableHeader.renderer\"[MouseOver].textForeground", selectedTextColor);

        // Built from cellInsets, so getDefaults must have computed them before this helper runs.
        // The EmptyBorder keeps the same top, left, bottom, right positions as the Insets.
        defaults.put(key + ".cellNoFocusBorder", new BorderUIResource(
                new EmptyBorder(this.cellInsets.top, this.cellInsets.left, this.cellInsets.bottom, this.cellInsets.right)));

        defaults.put(key + "[Enabled+Selected].textForeground", selectedTextColor);
        defaults.put(key + "[Enabled+Selected].textBackground", Theme.PRIMARY_BLUE);

        defaults.put(key + ".textForeground", foregroundColor);
        defaults.put(key + ".selectionForeground", selectedTextColor);
        defaults.put(key + ".textBackground", Theme.DARK_30);
        defaults.put(key + ".inactiveTextBackground", Theme.DARK_78);
        defaults.put(key + ".drawFocusBorder", false);
        defaults.put(key + ".drawInactiveBackground", true);

        // The cast truncates toward zero, so a scaled value of 21.6 becomes 21. JXTable rows get
        // the same value, so both table types keep the same row height.
        defaults.put(key + ".rowHeight", (int) ScaleUtils.scaleExact(21.599998F));
        defaults.put("JXTable.rowHeight", (int) ScaleUtils.scaleExact(21.599998F));

        defaults.put(key + ".background", new ColorUIResource(Theme.DARK_36));
        defaults.put(key + ".alternateRowColor", Theme.DARK_44);
        // The table, its cell renderer and the table background all use DARK_36, while alternate
        // rows use DARK_44.
        defaults.put(key + ":\"Table.cellRenderer\".background", new ColorUIResource(Theme.DARK_36));
    }

    private void putListDefaults(UIDefaults defaults) {
        String key = "List";
        // A LazyValue is resolved on the first lookup and UIDefaults then stores the result, so
        // one ListCellStyler is created and shared by later lookups.
        defaults.put(key + ".cellRenderer", (UIDefaults.LazyValue) table -> new ListCellStyler());

        defaults.put(key + ".textBackground", Theme.DARK_36);
        defaults.put(key + ".inactiveTextBackground", Theme.DARK_78);
        defaults.put(key + ".drawFocusBorder", false);
        defaults.put(key + ".drawInactiveBackground", true);

        defaults.put(key + "[Selected].textForeground", selectedTextColor);
        // Selected list rows use the same blue and white text as selected table rows.
        defaults.put(key + "[Selected].textBackground", Theme.PRIMARY_BLUE);
    }

    private void putMenuDefaults(UIDefaults defaults) {
        String menu = "Menu";
        String menuItem = "MenuItem";
        String checkBoxMenuItem = "CheckBoxMenuItem";
        String menuBar = "MenuBar";

        // The margins are all zero, so this fills the whole w by h area with the hover color. It
        // restores the previous graphics color so painting that follows is unaffected.
        Painter<Object> hoveredPainter = new Painter<Object>() {
            private final Insets margins = new Insets(0, 0, 0, 0);

            @Override
            public void paint(Graphics2D g, Object object, int w, int h) {
                Color c = g.getColor();
                g.setColor(hoverBackgroundColor);
                g.fillRect(this.margins.left, this.margins.top, w - this.margins.right - this.margins.left,
                        h - this.margins.top - this.margins.bottom);
                g.setColor(c);
            }
        };

        // The separator gets one extra pixel on top, so at scale 1 it has 5 pixels above and 4
        // below.
        InsetsUIResource menuSeparator = ScaleUtils.uiInsets(4, 0, 4, 0);
        menuSeparator.top += 1;
        defaults.put("PopupMenuSeparator" + ".contentMargins", menuSeparator);

        defaults.put("PopupMenu" + ".contentMargins", Theme.SCALED_INSETS_5);

        // Fills the popup and, on Windows only, draws a 1-pixel black frame. For w=100, h=50 the
        // side columns are x=0 and x=99 for y=1 to 48, and the rows are y=0 and y=49 across the
        // full width.
        Painter<Object> popupBackgroundPainter = new Painter<Object>() {
            @Override
            public void paint(Graphics2D g, Object object, int w, int h) {
                Color c = g.getColor();
                g.setColor(popupBackgroundColor);
                g.fillRect(0, 0, w, h);

                if (Platform.isWindows()) {
                    g.setColor(Color.BLACK);
                    g.fillRect(0, 1, 1, h - 2);

                    g.fillRect(w - 1, 1, 1, h - 2);

                    g.fillRect(0, 0, w, 1);
                    g.fillRect(0, h - 1, w, 1);
                }
                g.setColor(c);
            }
        };
        defaults.put("PopupMenu[Enabled].backgroundPainter", popupBackgroundPainter);

        // Enabled and hovered selected items share one surface-color check mark; disabled selected
        // items get the disabled-text color.
        CheckMarkPainter checkMarkIcon = new CheckMarkPainter(Theme.SURFACE_COLOR);
        CheckMarkPainter checkMarkIconDisabled = new CheckMarkPainter(Theme.DISABLED_TEXT);

        defaults.put(menu + ".contentMargins", Theme.INSETS_3_6_B);
        defaults.put(menuItem + ".contentMargins", Theme.INSETS_3_6_B);
        defaults.put(checkBoxMenuItem + ".contentMargins", Theme.INSETS_3_6_B);

        defaults.put(menuItem + "[Enabled].textForeground", textColor);
        defaults.put(checkBoxMenuItem + "[Enabled].textForeground", textColor);

        defaults.put(menuItem + "[Disabled].textForeground", disabledTextColor);
        defaults.put(checkBoxMenuItem + "[Disabled].textForeground", disabledTextColor);

        defaults.put(menuItem + ".disabled", disabledTextColor);
        defaults.put(checkBoxMenuItem + ".disabled", disabledTextColor);
        defaults.put(menuItem + ".disabledText", disabledTextColor);
        defaults.put(checkBoxMenuItem + ".disabledText", disabledTextColor);

        // One hover painter instance serves menu items, checkbox menu items, selected menus and
        // selected menu bar menus.
        defaults.put(menuItem + "[MouseOver].backgroundPainter", hoveredPainter);
        defaults.put(checkBoxMenuItem + "[MouseOver].backgroundPainter", hoveredPainter);
        defaults.put(checkBoxMenuItem + "[MouseOver+Selected].backgroundPainter", hoveredPainter);

        defaults.put(checkBoxMenuItem + "[Enabled+Selected].checkIconPainter", checkMarkIcon);
        defaults.put(checkBoxMenuItem + "[MouseOver+Selected].checkIconPainter", checkMarkIcon);
        defaults.put(checkBoxMenuItem + "[Disabled+Selected].checkIconPainter", checkMarkIconDisabled);

        defaults.put(menu + "[Enabled+Selected].backgroundPainter", hoveredPainter);
        defaults.put(menu + "[Enabled].textForeground", textColor);
        defaults.put(menu + "[Disabled].textForeground", disabledTextColor);
        // Reads "text" and "nimbusDisabledText" back from the table. They hold the colors
        // putBaseColors stored, which is why that helper runs first.
        defaults.put(menu + "[Enabled].arrowIconPainter",
                new ArrowIconPainter((Paint) defaults.get("text"), Size.MEDIUM, Direction.RIGHT));
        defaults.put(menu + "[Enabled+Selected].arrowIconPainter",
                new ArrowIconPainter((Paint) defaults.get("text"), Size.MEDIUM, Direction.RIGHT));
        defaults.put(menu + "[Disabled].arrowIconPainter",
                new ArrowIconPainter((Paint) defaults.get("nimbusDisabledText"), Size.MEDIUM, Direction.RIGHT));

        defaults.put(menuBar + ".contentMargins", ScaleUtils.uiInsets(2, 6, 2, 6));
        defaults.put(menuBar + ":Menu.contentMargins", ScaleUtils.uiInsets(1, 4, 2, 4));

        defaults.put(menuBar + ".background", blueGreyColor);
        defaults.put(menuBar + ".foreground", textColor);
        // The menu bar paints no background of its own.
        defaults.put(menuBar + "[Enabled].backgroundPainter", Theme.EMPTY_PAINTER);
        defaults.put(menuBar + ":Menu[Enabled].textForeground", textColor);
        defaults.put(menuBar + ":Menu[Enabled].background", blueGreyColor);
        // Top-level menu bar menus show no submenu arrow, in either the Enabled or the Selected
        // state.
        defaults.put(menuBar + ":Menu[Enabled].arrowIconPainter", Theme.EMPTY_PAINTER);

        defaults.put(menuBar + ":Menu[Selected].textForeground", textColor);
        defaults.put(menuBar + ":Menu[Selected].backgroundPainter", hoveredPainter);
        defaults.put(menuBar + ":Menu[Selected].arrowIconPainter", Theme.EMPTY_PAINTER);
    }

    private void putDatePickerDefaults(UIDefaults defaults) {
        String picker = "JXDatePicker";
        String view = "JXMonthView";

        // The three icons are loaded at regular size with the surface color.
        Icon calendarIcon = SwingResources.getIcon(IconName.CALENDAR.path(), IconSize.REGULAR,
                Theme.SURFACE_COLOR);

        Icon arrowLeft = SwingResources.getIcon(IconName.ANGLE_LEFT.path(), IconSize.REGULAR,
                Theme.SURFACE_COLOR);

        Icon arrowRight = SwingResources.getIcon(IconName.ANGLE_RIGHT.path(), IconSize.REGULAR,
                Theme.SURFACE_COLOR);

        defaults.put(picker + ".arrowIcon", calendarIcon);

        // The long format is fixed to day/month/year, while the medium format is the default
        // locale's SHORT date pattern, read once when the table is built.
        defaults.put(picker + ".longFormat", "dd/MM/yyyy");
        // The cast assumes the locale's date format is a SimpleDateFormat, because only that class
        // has toPattern.
        defaults.put(picker + ".mediumFormat",
                ((SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())).toPattern());
        defaults.put(picker + ".shortFormat", "MM/dd");

        defaults.put(view + ".background", Theme.DARK_60);
        defaults.put(view + ".foreground", Theme.SURFACE_COLOR);

        defaults.put(view + ".monthStringBackground", Theme.DARK_44);
        defaults.put(view + ".monthStringForeground", Theme.SURFACE_COLOR);

        defaults.put(view + ".daysOfTheWeekForeground", Theme.FOCUS_OVERLAY);

        defaults.put(view + ".selectedBackground", Theme.BLUE_63);
        defaults.put(view + ".selectedForeground", Theme.SURFACE_COLOR);

        // Unselectable days use the same foreground as ordinary days.
        defaults.put(view + ".unselectableDayForeground", Theme.SURFACE_COLOR);

        defaults.put(view + ".flaggedDayForeground", Theme.AMBER);

        // Despite the key names, the values are Icon objects: the left arrow for month-down and
        // the right arrow for month-up.
        defaults.put(view + ".monthDownFileName", arrowLeft);
        defaults.put(view + ".monthUpFileName", arrowRight);
    }
}
