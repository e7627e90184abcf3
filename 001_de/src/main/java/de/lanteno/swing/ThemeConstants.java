/*
 * Holds the theme's shared constants: colors, including alpha variants of a few base shades,
 * two-stop gradients, insets, sizes and float factors. It also holds fonts that the static
 * initializer builds once, from DpiScaler's default font info, when the class is initialized.
 * Several values also come as a UIResource wrapper, the form Swing look-and-feel code treats as
 * replaceable defaults. LEVEL_COLORS orders background shades from the first entry to the last,
 * and shiftLevel moves one step along it. Initializing the class reads Platform, DarkLookAndFeel
 * and DpiScaler, so those are initialized first if they are not already.
 */
package de.lanteno.swing;

import de.lanteno.process.Platform;
import de.lanteno.swing.async.DpiScaler;
import de.lanteno.swing.async.FontInfo;
import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Painter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;

public class ThemeConstants {

    // Insets and positions
    public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);
    /**
     * Values wrapped as UIResource are replaced when a look and feel installs its defaults again,
     * unlike values a client sets on a component directly.
     */
    public static final InsetsUIResource ZERO_INSETS_UI = new InsetsUIResource(0, 0, 0, 0);
    /**
     * paint draws nothing, so this can fill a Painter slot that should leave its area untouched.
     */
    public static final Painter EMPTY_PAINTER = new Painter() {
        public void paint(Graphics2D g, Object object, int width, int height) {
        }
    };
    public static final Dimension ZERO_SIZE = new Dimension(0, 0);

    // Reusable colors
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    public static final Color LIGHT_GRAY = new Color(214, 214, 214);
    public static final ColorUIResource LIGHT_GRAY_UI = new ColorUIResource(LIGHT_GRAY);
    public static final Color LIGHTEST_GRAY = new Color(245, 245, 245);
    /**
     * These variants keep LIGHT_GRAY's RGB and change the alpha, out of 255: 127 is about 50%
     * opaque, 230 about 90%, 90 about 35% and 153 exactly 60%.
     */
    public static final Color LIGHT_GRAY_HALF = new Color(214, 214, 214, 127);
    public static final Color LIGHT_GRAY_STRONG = new Color(214, 214, 214, 230);
    public static final Color LIGHT_GRAY_FAINT = new Color(214, 214, 214, 90);
    public static final Color LIGHT_GRAY_MEDIUM = new Color(214, 214, 214, 153);
    public static final Color MID_GRAY = new Color(119, 119, 119);
    public static final ColorUIResource MID_GRAY_UI = new ColorUIResource(MID_GRAY);
    /**
     * Same RGB as MID_GRAY, so the two are equal under Color.equals although they are separate
     * objects.
     */
    public static final Color DISABLED_GRAY = new Color(119, 119, 119);
    public static final ColorUIResource DISABLED_GRAY_UI = new ColorUIResource(DISABLED_GRAY);
    public static final Color RED = new Color(212, 63, 58);
    public static final Color ORANGE = new Color(247, 174, 54);
    public static final Color ORANGE_FAINT = new Color(247, 174, 54, 153);
    public static final Color GREEN = new Color(76, 174, 76);
    public static final Color LIGHT_GRAY_DIM = new Color(214, 214, 214, 127);
    /**
     * Chosen once at class initialization: on Linux a black at alpha 150, about 59% opaque;
     * elsewhere the LIGHT_GRAY instance itself.
     */
    public static final Color SHADOW = Platform.isLinux() ? new Color(0, 0, 0, 150) : LIGHT_GRAY;
    public static final Color SILVER = new Color(160, 160, 160);
    /**
     * Near-invisible white washes: alpha 20 is about 8% opaque and alpha 10 about 4%.
     */
    public static final Color WHITE_SOFT = new Color(255, 255, 255, 20);
    public static final Color WHITE_FAINT = new Color(255, 255, 255, 10);
    public static final Color DARK_GRAY = new Color(54, 54, 54);
    public static final Color DARKER_GRAY = new Color(70, 70, 70);
    public static final Color CHARCOAL = new Color(60, 60, 60);
    public static final Color STEEL_GRAY = new Color(78, 78, 78);
    public static final Color DEEP_BLUE_GRAY = new Color(51, 65, 81);
    /**
     * Alpha 220 makes this about 86% opaque; SLATE_BLUE_ALT has the same RGBA.
     */
    public static final Color SLATE_BLUE = new Color(87, 112, 140, 220);
    public static final Color NEAR_BLACK = new Color(44, 44, 44);
    public static final Color GRAPHITE = new Color(74, 74, 74);
    public static final Color SKY_BLUE = new Color(120, 211, 250, 255);
    /** Accent for text that stands out, such as a version or a sample file name. */
    public static final Color ACCENT = SKY_BLUE;
    /**
     * GRAY_MUTED, GRAY_GHOST and LIGHT_GRAY_DIM carry the same RGBA as LIGHT_GRAY_HALF, so
     * Color.equals treats them as one color.
     */
    public static final Color GRAY_MUTED = new Color(214, 214, 214, 127);
    public static final Color AMBER = new Color(255, 152, 37);
    public static final Color GRAY_GHOST = new Color(214, 214, 214, 127);
    /**
     * Same RGB as RED.
     */
    public static final Color DANGER_RED = new Color(212, 63, 58);
    public static final Color BLACK_SOFT = new Color(40, 40, 40);
    public static final Color SLATE = new Color(55, 65, 70);
    public static final Color OFF_WHITE = new Color(235, 235, 236);
    public static final Color TEAL = new Color(35, 190, 185);
    public static final Color CORAL = new Color(241, 91, 74);
    public static final Color PEACH = new Color(136, 204, 204);
    public static final Color PURPLE = new Color(250, 211, 194);
    public static final Color ORANGE_DEEP = new Color(182, 32, 224);
    public static final Color YELLOW = new Color(240, 110, 0);
    public static final Color GOLD = new Color(255, 238, 0);
    public static final Color STEEL_BLUE = new Color(255, 171, 26);
    public static final Color SLATE_BLUE_ALT = new Color(87, 112, 140, 220);

    // Often reused factors
    public static final float HALF = 0.5f;
    public static final float MEDIUM_FACTOR = 0.6f;
    public static final float HIGH_FACTOR = 0.8f;
    public static final float LOW_FACTOR = 0.3f;
    public static final float UNIT_A = 1f;
    public static final float UNIT_B = 1f;
    public static final float UNIT_C = 1f;
    public static final float UNIT_D = 1f;
    /**
     * Same value as LOW_FACTOR; HIGH_FACTOR_2 is 0.7f, between MEDIUM_FACTOR and HIGH_FACTOR.
     */
    public static final float LOW_FACTOR_2 = 0.3f;
    public static final float HIGH_FACTOR_2 = 0.7f;

    // Reusable shared colors
    public static final Color SHADOW_STRONG = new Color(0, 0, 0, 200);
    /**
     * Each gradient array holds two colors, the first with higher RGB components than the second,
     * here 79 then 60 per channel.
     */
    public static final Color[] GRADIENT_DARK = new Color[]{
            new Color(79, 79, 79),
            new Color(60, 60, 60)
    };
    public static final Color[] GRADIENT_MID = new Color[]{
            new Color(70, 70, 70),
            new Color(58, 58, 58)
    };
    public static final Color[] GRADIENT_BLUE = new Color[]{
            new Color(87, 112, 140),
            new Color(46, 69, 99)
    };
    public static final Color[] GRADIENT_BLUE_2 = new Color[]{
            new Color(77, 100, 138),
            new Color(36, 69, 89)
    };
    /**
     * Alpha 20 matches WHITE_SOFT; HIGHLIGHT_FAINT uses alpha 15, about 6% opaque.
     */
    public static final Color HIGHLIGHT_SOFT = new Color(255, 255, 255, 20);
    public static final Color HIGHLIGHT_FAINT = new Color(255, 255, 255, 15);

    // Reusable shared sizes
    public static final Dimension SHORT_ROW_SIZE = new Dimension(0, 18);
    /**
     * The sizes, insets and gaps here are fixed pixel counts and do not pass through DpiScaler,
     * unlike the font sizes below.
     */
    public static final Dimension ICON_SIZE = new Dimension(18, 18);
    public static final Insets BUTTON_INSETS_LARGE = new Insets(2, 2, 2, 2);
    public static final Insets BORDER_INSETS_THIN = new Insets(1, 1, 1, 1);
    /**
     * Insets take top, left, bottom and right, so this pads 1 px vertically and 12 px on each
     * side; FIELD_PADDING and SMALL_PADDING follow the same pattern with 8 and 4.
     */
    public static final Insets BUTTON_PADDING = new Insets(1, 12, 1, 12);
    public static final Insets BORDER_INSETS_2 = new Insets(1, 1, 1, 1);
    public static final Insets BORDER_INSETS_3 = new Insets(1, 1, 1, 1);
    public static final Insets FIELD_PADDING = new Insets(1, 8, 1, 8);
    public static final Insets SMALL_PADDING = new Insets(1, 4, 1, 4);
    public static final Dimension SMALL_ICON_SIZE = new Dimension(8, 8);
    public static final int GAP = 5;
    public static final int BORDER_WIDTH = 1;

    // Fonts
    public static Font FONT_REGULAR;
    /**
     * The font fields are assigned once in the static initializer below; each FontUIResource wraps
     * the Font built just before it.
     */
    public static FontUIResource FONT_REGULAR_UI;
    public static Font FONT_BOLD_SMALL;
    public static FontUIResource FONT_BOLD_SMALL_UI;
    public static Font FONT_BOLD;
    public static FontUIResource FONT_BOLD_UI;
    public static Font FONT_LARGE;
    public static FontUIResource FONT_LARGE_UI;
    public static Font FONT_LIGHT_ITALIC;
    public static FontUIResource FONT_LIGHT_ITALIC_UI;
    public static Font FONT_BOLD_MEDIUM;
    public static FontUIResource FONT_BOLD_MEDIUM_UI;
    /**
     * Sizes set in the static initializer for building the fonts.
     */
    private static int BASE_FONT_SIZE;
    private static int SMALL_FONT_SIZE;
    private static int BOLD_FONT_SIZE;
    private static int LARGE_FONT_SIZE;
    private static int LIGHT_FONT_SIZE;
    private static int MEDIUM_FONT_SIZE;

    /**
     * Ordered shades for shiftLevel: going up moves to the previous entry, going down to the next.
     * The second entry is read from DarkLookAndFeel when this class is initialized.
     */
    public static Color[] LEVEL_COLORS = new Color[]{
            new Color(74, 74, 74),
            DarkLookAndFeel.translucentControlColor,
            new Color(40, 40, 40),
            new Color(32, 32, 32),
            new Color(25, 25, 25),
    };

    static {
        // The BASE, LIGHT and MEDIUM sizes all equal the default font's size, while SMALL, BOLD
        // and LARGE are DpiScaler-scaled from 10, 12 and 18.
        FontInfo fontInfo = DpiScaler.defaultFontInfo();
        BASE_FONT_SIZE = fontInfo.size;
        SMALL_FONT_SIZE = DpiScaler.scale(10f);
        BOLD_FONT_SIZE = DpiScaler.scale(12f);
        LARGE_FONT_SIZE = DpiScaler.scale(18f);
        LIGHT_FONT_SIZE = fontInfo.size;
        MEDIUM_FONT_SIZE = fontInfo.size;
        // FONT_REGULAR
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            // Each font is built from an attribute map of family, size and weight; Font(Map) uses
            // default values for attributes left out.
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, BASE_FONT_SIZE);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);

            FONT_REGULAR = new Font(attributes);
            FONT_REGULAR_UI = new FontUIResource(FONT_REGULAR);
        }
        // FONT_BOLD
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, BOLD_FONT_SIZE);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

            FONT_BOLD = new Font(attributes);
            FONT_BOLD_UI = new FontUIResource(FONT_BOLD);
        }
        // FONT_LARGE
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, LARGE_FONT_SIZE);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);

            FONT_LARGE = new Font(attributes);
            FONT_LARGE_UI = new FontUIResource(FONT_LARGE);
        }
        // FONT_LIGHT_ITALIC
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, LIGHT_FONT_SIZE);
            // Adds an extra-light weight and an oblique posture on top of the base size.
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_EXTRA_LIGHT);
            attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

            FONT_LIGHT_ITALIC = new Font(attributes);
            FONT_LIGHT_ITALIC_UI = new FontUIResource(FONT_LIGHT_ITALIC);
        }
        // FONT_BOLD_MEDIUM
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, MEDIUM_FONT_SIZE);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

            FONT_BOLD_MEDIUM = new Font(attributes);
            FONT_BOLD_MEDIUM_UI = new FontUIResource(FONT_BOLD_MEDIUM);
        }
        {
            // attributes
            Map<TextAttribute, Object> attributes = new HashMap<>();
            // Builds FONT_BOLD_SMALL from the base size and bold weight. FONT_BOLD_MEDIUM gets the
            // same attributes, since MEDIUM_FONT_SIZE equals the base size.
            attributes.put(TextAttribute.FAMILY, fontInfo.family);
            attributes.put(TextAttribute.SIZE, BASE_FONT_SIZE);
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

            FONT_BOLD_SMALL = new Font(attributes);
            FONT_BOLD_SMALL_UI = new FontUIResource(FONT_BOLD_SMALL);
        }
    }

    /**
     * Looks color up in LEVEL_COLORS and returns its neighbour: up gives the entry before, down
     * the entry after. Example: new Color(40, 40, 40) sits at index 2, so up returns the
     * DarkLookAndFeel color at index 1 and down returns (32, 32, 32) at index 3. Up from index 0
     * or down from the last index throws IllegalArgumentException, as does a color that is not in
     * the array.
     */
    public static Color shiftLevel(Color color, boolean up) {
        boolean invalid = true;
        int index = 0;
        for (Color colors : LEVEL_COLORS) {
            // Color.equals compares the packed RGBA value, so a color with the same RGB but a
            // different alpha is not a match.
            if (colors.equals(color)) {
                if (up) {
                    if (index > 0) {
                        color = LEVEL_COLORS[index - 1];
                    } else {
                        throw new IllegalArgumentException("Can't go up from " + color.toString());
                    }
                } else {
                    if (index < LEVEL_COLORS.length - 1) {
                        color = LEVEL_COLORS[index + 1];
                    } else {
                        throw new IllegalArgumentException("Can't go down from " + color.toString());
                    }
                }
                invalid = false;
                break;
            }
            ++index;
        }
        // Reached only when the loop found no equal entry.
        if (invalid) {
            throw new IllegalArgumentException("Not a validlevel color " + color.toString());
        }
        return color;
    }

}
