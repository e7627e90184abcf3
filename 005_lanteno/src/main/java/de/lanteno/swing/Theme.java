/*
 * Holds shared colours, insets, sizes, alpha fractions and a painter as static constants. Some are
 * chosen once from Platform.isMac() and some scaled with DpiScaler. Each Mac-dependent colour
 * carries an alpha below 255 on Mac and is an opaque colour elsewhere, so the same name paints
 * translucently only on Mac. Static initializers fix every value when the class is first used, and
 * the closing static block then calls ButtonFonts.init().
 */
package de.lanteno.swing;

import de.lanteno.process.Platform;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Painter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;

public class Theme {

    /**
     * EMPTY_MARGIN refers to this same Insets object, so both names share one instance.
     */
    public static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Being a UIResource, Swing look-and-feels treat this value as an installed default that may
     * be replaced when the UI is updated.
     */
    public static final InsetsUIResource NO_INSETS_UI = new InsetsUIResource(0, 0, 0, 0);

    /**
     * Computed once at class load; e.g. a scale factor of 2 gives 0.5, and 1.5 gives about 0.667.
     */
    public static final float INVERSE_SCALE = 1f / DpiScaler.scaleFactor();

    /**
     * Draws nothing; usable wherever a Painter is required but no drawing is wanted.
     */
    public static final Painter<Object> EMPTY_PAINTER = (g, object, width, height) -> {};

    public static final Dimension ZERO_SIZE = new Dimension(0, 0);

    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    public static final Color ACCENT_BLUE = new Color(29, 91, 200);
    public static final Color LIGHT_GRAY = new Color(230, 230, 230);
    /**
     * On Mac white at alpha 230 of 255, about 90% opaque; elsewhere the opaque LIGHT_GRAY.
     */
    public static final Color SURFACE_COLOR = Platform.isMac() ? new Color(255, 255, 255, 230) : LIGHT_GRAY;
    /**
     * Wraps whichever SURFACE_COLOR was chosen, so it follows the platform too.
     */
    public static final ColorUIResource SURFACE_COLOR_UI = new ColorUIResource(SURFACE_COLOR);

    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color GRAY_220 = new Color(220, 220, 220);
    public static final Color WHITE_216 = Platform.isMac() ? new Color(255, 255, 255, 216) : GRAY_220;
    public static final Color GRAY_156 = new Color(156, 156, 156);
    public static final Color WHITE_156 = Platform.isMac() ? new Color(255, 255, 255, 156) : GRAY_156;
    public static final Color GRAY_126 = new Color(126, 126, 126);
    /**
     * 0x7f is 127, roughly half opaque on Mac; DISABLED_TEXT below reuses this constant.
     */
    public static final Color FOCUS_OVERLAY = Platform.isMac() ? new Color(214, 214, 214, 0x7f) : GRAY_126;
    public static final Color GRAY_175 = new Color(175, 175, 175);
    public static final Color OVERLAY_200 = Platform.isMac() ? new Color(214, 214, 214, 200) : GRAY_175;
    public static final Color GRAY_105 = new Color(105, 105, 105);
    public static final Color OVERLAY_90 = Platform.isMac() ? new Color(214, 214, 214, 90) : GRAY_105;
    public static final Color GRAY_160 = new Color(160, 160, 160);
    public static final Color OVERLAY_175 = Platform.isMac() ? new Color(214, 214, 214, 175) : GRAY_160;

    public static final Color GRAY_119 = new Color(119, 119, 119);
    public static final ColorUIResource GRAY_119_UI = new ColorUIResource(GRAY_119);
    /**
     * Same RGB as GRAY_119 in a separate object; Color.equals compares the RGB value, so the two
     * are equal though not identical.
     */
    public static final Color GRAY_119_B = new Color(119, 119, 119);
    public static final ColorUIResource GRAY_119_B_UI = new ColorUIResource(GRAY_119_B);

    public static final Color RED = new Color(255, 68, 58);
    public static final Color AMBER = new Color(247, 174, 54);
    public static final Color BROWN = new Color(162, 120, 49);
    /**
     * On Mac the AMBER RGB at alpha 153, 60% of 255; elsewhere the opaque BROWN.
     */
    public static final Color AMBER_TRANSLUCENT = Platform.isMac() ? new Color(247, 174, 54, 153) : BROWN;
    public static final Color GREEN = new Color(76, 174, 76);
    public static final Color DISABLED_TEXT = FOCUS_OVERLAY;
    /**
     * Off Mac this resolves to SURFACE_COLOR, which there is LIGHT_GRAY, so no translucent black
     * is used.
     */
    public static final Color SHADOW = Platform.isMac() ? new Color(0, 0, 0, 150) : SURFACE_COLOR;
    public static final Color GRAY_160_B = new Color(160, 160, 160);

    public static final Color WHITE_25 = new Color(255, 255, 255, 25);
    public static final Color WHITE_10 = new Color(255, 255, 255, 10);
    public static final Color DARK_BROWN = new Color(24, 23, 21);
    public static final Color WHITE_50 = new Color(255, 255, 255, 50);

    public static final Color DARK_25 = new Color(25, 25, 25);
    public static final Color DARK_30 = new Color(30, 30, 30);
    public static final Color DARK_36 = new Color(36, 36, 36);
    public static final Color DARK_45 = new Color(45, 45, 45);
    public static final Color DARK_50 = new Color(50, 50, 50);
    public static final Color SLATE = new Color(57, 59, 65);
    public static final Color DARK_44 = new Color(44, 44, 44);
    public static final Color DARK_78 = new Color(78, 78, 78);

    public static final Color PRIMARY_BLUE = ACCENT_BLUE;
    /**
     * The single-int constructor reads the bits as 0xRRGGBB and yields an opaque colour.
     */
    public static final Color BLUE_63 = new Color(0x3f7be4);
    public static final Color CHARCOAL = new Color(44, 44, 44);
    public static final Color DARK_60 = new Color(60, 60, 60);
    public static final Color CYAN_BRIGHT = new Color(58, 179, 255, 255);
    public static final Color OVERLAY_127 = new Color(214, 214, 214, 0x7f);
    public static final Color ORANGE = new Color(255, 152, 37);
    public static final Color OVERLAY_127_B = new Color(214, 214, 214, 0x7f);
    public static final Color RED_68 = new Color(255, 68, 58);

    public static final Color DARK_BACKGROUND = DARK_25;
    public static final Color SLATE_GREEN = new Color(55, 65, 70);
    public static final Color DARK_30_B = new Color(30, 30, 30);
    public static final Color LIGHT_236 = new Color(235, 235, 236);
    public static final Color LIGHT_236_B = new Color(235, 235, 236);
    public static final Color GRAY_177 = new Color(177, 177, 180);
    public static final Color TEAL = new Color(35, 190, 185);
    public static final Color TEAL_BRIGHT = new Color(39, 212, 206);
    public static final Color CORAL = new Color(241, 91, 74);
    public static final Color PALE_CYAN = new Color(136, 204, 204);
    public static final Color PEACH = new Color(250, 211, 194);
    public static final Color PURPLE = new Color(182, 32, 224);
    public static final Color ORANGE_DEEP = new Color(240, 110, 0);
    public static final Color YELLOW = new Color(255, 238, 0);
    public static final Color ORANGE_LIGHT = new Color(255, 171, 26);
    public static final Color BLUE_ALPHA = new Color(61, 103, 176, 230);
    /**
     * These floats are on the 0 to 1 scale, unlike the 0-255 alpha of the Color constants; e.g.
     * ALPHA_60 corresponds to 153 of 255.
     */
    public static final float HALF = 0.5f;
    public static final float ALPHA_60 = 0.6f;
    public static final float ALPHA_80 = 0.8f;
    public static final float ALPHA_30 = 0.3f;
    public static final float FULL_ONE = 1.0f;
    public static final float FULL_ONE_B = 1.0f;
    public static final float FULL_ONE_C = 1.0f;
    public static final float FULL_ONE_D = 1.0f;
    public static final float ALPHA_30_B = 0.3f;

    public static final float ALPHA_70 = 0.7f;
    public static final Color WHITE_71 = new Color(255, 255, 255, 71);

    public static final Color WHITE_20 = new Color(255, 255, 255, 20);

    /**
     * Five colours that get darker step by step, from DARK_50 down to (20, 19, 17).
     */
    public static Color[] PALETTE = {DARK_50, DARK_36, DARK_30, new Color(25, 24, 22), new Color(20, 19, 17)};

    public static final Color[] GRAY_PAIR = { new Color(70, 70, 70), new Color(58, 58, 58) };

    /**
     * The second stop of BLUE_GRADIENT equals ACCENT_BLUE, and the second stop of
     * BLUE_GRADIENT_LIGHT equals the first stop of BLUE_GRADIENT.
     */
    public static final Color[] BLUE_GRADIENT = {new Color(32, 101, 222), new Color(29, 91, 200)};
    public static final Color[] BLUE_GRADIENT_LIGHT = {new Color(34, 109, 240), new Color(32, 101, 222)};
    public static final Color STEEL = new Color(92, 91, 89);
    public static final Color STEEL_DARK = new Color(65, 63, 61);
    public static final Color BLUE_LIGHT = new Color(54, 134, 247);
    public static final Color BLUE_MID = new Color(74, 145, 248);
    public static final Color[] STEEL_GRADIENT = {STEEL, new Color(87, 86, 84)};

    public static final Color SURFACE_COLOR_ALIAS = SURFACE_COLOR;

    public static final Color SHADOW_31 = new Color(0, 0, 0, 31);
    public static final Color SHADOW_31_B = new Color(0, 0, 0, 31);
    public static final Dimension ROW_SIZE = new Dimension(0, 18);
    public static final Dimension ICON_SIZE = new Dimension(18, 18);
    public static final Insets INSETS_2 = new Insets(2, 2, 2, 2);
    public static final Insets INSETS_TOP_1 = new Insets(1, 0, 0, 0);
    public static final Insets INSETS_2_12 = new Insets(2, 12, 2, 12);
    public static final Insets INSETS_1 = new Insets(1, 1, 1, 1);
    public static final Insets INSETS_2_B = new Insets(2, 2, 2, 2);
    public static final Insets INSETS_2_8 = new Insets(2, 8, 2, 8);
    public static final Insets INSETS_2_4 = new Insets(2, 4, 2, 4);
    public static final Dimension DIM_10 = new Dimension(10, 10);

    public static final int RADIUS = 5;
    public static final int BORDER_WIDTH = 1;
    /**
     * Unlike the fixed Insets and Dimensions above, this and the scaled insets below pass through
     * DpiScaler at class load, so they already include the display scale.
     */
    public static final Dimension UNIT_SIZE = DpiScaler.scaledDimension(1, 1);

    public static final Insets EMPTY_MARGIN = NO_INSETS;
    public static final Insets INSETS_1_B = new Insets(1, 1, 1, 1);
    public static final Insets INSETS_2_14 = new Insets(2, 14, 2, 14);
    public static final Insets INSETS_2_12_B = new Insets(2, 12, 2, 12);
    public static final Insets INSETS_1_C = new Insets(1, 1, 1, 1);
    public static final Insets INSETS_2_D = new Insets(2, 2, 2, 2);
    public static final Insets INSETS_2_12_1 = new Insets(2, 12, 1, 12);
    public static final Insets INSETS_3_8 = new Insets(3, 8, 0, 8);
    public static final Insets INSETS_1_D = new Insets(1, 1, 1, 1);
    public static final Insets INSETS_1_E = new Insets(1, 1, 1, 1);
    public static final Insets INSETS_5 = new Insets(5, 5, 5, 5);
    /**
     * Built from INSETS_5's fields, so it scales the same 5 on every side.
     */
    public static final Insets SCALED_INSETS_5 = DpiScaler.scaledInsets(INSETS_5.top, INSETS_5.left, INSETS_5.bottom, INSETS_5.right);
    public static final Insets INSETS_3_6 = DpiScaler.scaledInsets(3, 6, 3, 6);
    public static final Insets INSETS_3_6_B = DpiScaler.scaledInsets(3, 6, 3, 6);
    public static final Insets INSETS_3_6_C = DpiScaler.scaledInsets(3, 6, 3, 6);
    public static final Insets INSETS_3_12_6 = DpiScaler.scaledInsets(3, 12, 3, 6);

    static {
        // Runs once at class initialization, after every field above is assigned, since static
        // initializers run in textual order.
        ButtonFonts.init();
    }

}
