/*
 * Collects the shared constants of a dark look: colors, alpha fractions, insets, sizes and fonts.
 * Most are fixed when the class loads. The four fonts are built in the static block from SansSerif
 * attribute maps, and shiftLevelColor steps through the ordered LEVEL_COLORS list. Several Color
 * and Font values come paired with ColorUIResource and FontUIResource wrappers for use as
 * look-and-feel defaults.
 */
package de.lanteno.swing;

import de.lanteno.swing.plaf.dark.DarkLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Painter;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

public class Theme {

  /**
   * Insets and Dimension have public mutable fields, and these instances are shared, so callers
   * must copy them rather than change them.
   */
  public final static Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

  public final static Insets PADDED_INSETS = new Insets(15, 10, 15, 10);

  /**
   * Draws nothing; it can be used wherever a Painter is required but no painting is wanted.
   */
  public static final Painter NO_OP_PAINTER = (g2, c, width, height) -> {
  };

  public final static Dimension ZERO_SIZE = new Dimension(0, 0);

  /**
   * SMALL and NORMAL are both 11. The static block writes 11 and 12 directly, so changing these
   * constants leaves the fonts as they are.
   */
  public static final int FONT_SIZE_SMALL = 11;
  public static final int FONT_SIZE_MINI = 10;
  public static final int FONT_SIZE_LARGE = 12;
  public static final int FONT_SIZE_NORMAL = 11;

  public static final Color TEXT_COLOR = new Color(0xd6, 0xd6, 0xd6);
  /**
   * Swing replaces values marked UIResource when a look and feel is installed or updated, while
   * plain Color values set on a component are kept.
   */
  public static final ColorUIResource TEXT_COLOR_UI = new ColorUIResource(TEXT_COLOR);

  /**
   * The fourth argument is alpha out of 255: 127 is about half opacity, 153 is 60% and 230 is
   * about 90%.
   */
  public static final Color TEXT_COLOR_DIM = new Color(0xd6, 0xd6, 0xd6, 127);
  public static final Color TEXT_COLOR_BRIGHT = new Color(0xd6, 0xd6, 0xd6, 230);
  public static final Color TEXT_COLOR_MUTED = new Color(0xd6, 0xd6, 0xd6, 153);

  public static final Color DISABLED_TEXT_COLOR = new Color(0x777777);
  public static final ColorUIResource DISABLED_TEXT_COLOR_UI = new ColorUIResource(DISABLED_TEXT_COLOR);

  public static final Color PLACEHOLDER_TEXT_COLOR = new Color(0x777777);
  public static final ColorUIResource PLACEHOLDER_TEXT_COLOR_UI = new ColorUIResource(PLACEHOLDER_TEXT_COLOR);

  public static final Color ERROR_COLOR = new Color(0xd43f3a);
  public static final Color WARNING_COLOR = new Color(0xf7ae36);
  public static final Color SUCCESS_COLOR = new Color(0x4cae4c);

  public static final Color ICON_COLOR_DIM = new Color(0xd6, 0xd6, 0xd6, 127);
  public static final Color ICON_COLOR = new Color(0xa0, 0xa0, 0xa0);

  /**
   * Alpha values of 20 and 10 out of 255 make these white overlays roughly 8% and 4% opaque, so
   * they only lighten what lies beneath.
   */
  public static final Color HIGHLIGHT_COLOR = new Color(255, 255, 255, 20);
  public static final Color HOVER_COLOR = new Color(255, 255, 255, 10);

  public static final Color BACKGROUND_COLOR = new Color(0x46, 0x46, 0x46);
  public static final Color BORDER_COLOR = new Color(0x3c, 0x3c, 0x3c);

  public static final Color FOCUS_COLOR = new Color(120, 211, 250, 255);

  public static final Color TEXT_COLOR_FAINT = new Color(0xd6, 0xd6, 0xd6, 127);

  public static final Color ACCENT_COLOR = new Color(0xff9825);
  public static final Color HINT_COLOR = new Color(0xd6, 0xd6, 0xd6, 127);
  public static final Color DANGER_COLOR = new Color(0xd43f3a);
  public static final Color DARK_BACKGROUND_COLOR = new Color(0x28, 0x28, 0x28);
  public static final Color SELECTION_COLOR = new Color(87, 112, 140, 220);

  /**
   * Fractions from 0 to 1. Several names share a value: 1.0 for FULL, OPAQUE, ENABLED and ACTIVE,
   * and 0.3 for FAINT and LOW.
   */
  public static final float DISABLED_ALPHA = 0.5f;
  public static final float HOVER_ALPHA = 0.6f;
  public static final float PRESSED_ALPHA = 0.8f;
  public static final float FAINT_ALPHA = 0.3f;
  public static final float FULL_ALPHA = 1.0f;
  public static final float OPAQUE_ALPHA = 1.0f;
  public static final float ENABLED_ALPHA = 1.0f;
  public static final float ACTIVE_ALPHA = 1.0f;
  public static final float LOW_ALPHA = 0.3f;
  public static final float HIGH_ALPHA = 0.7f;

  public static final Color SHADOW_COLOR = new Color(0, 0, 0, 200);

  /**
   * Each gradient array holds exactly two colors; the arrays are public and any caller can change
   * them.
   */
  public static final Color[] BUTTON_GRADIENT = {new Color(0x4f4f4f), new Color(0x3c3c3c)};
  public static final Color[] BUTTON_PRESSED_GRADIENT = {new Color(0x464646), new Color(0x3a3a3a)};
  public static final Color[] SELECTED_GRADIENT = {new Color(0x57708c), new Color(0x2e4563)};
  public static final Color[] SELECTED_HOVER_GRADIENT = {new Color(0x4d648a), new Color(0x244559)};

  public static final Color FOCUS_RING_COLOR = new Color(255, 255, 255, 20);
  public static final Color FOCUS_RING_COLOR_ALT = new Color(255, 255, 255, 15);

  public final static Dimension SMALL_BUTTON_SIZE = new Dimension(0, 18);
  public final static Dimension ICON_BUTTON_SIZE = new Dimension(18, 18);

  public final static Insets TIGHT_INSETS = new Insets(2, 2, 2, 2);
  public final static Insets HAIRLINE_INSETS = new Insets(1, 1, 1, 1);
  public final static Insets MENU_ITEM_INSETS = new Insets(1, 12, 1, 12);
  public final static Insets BORDER_INSETS = new Insets(1, 1, 1, 1);
  public final static Insets FIELD_INSETS = new Insets(1, 1, 1, 1);
  public final static Insets COMPACT_INSETS = new Insets(1, 8, 1, 8);
  public final static Insets TOOLBAR_INSETS = new Insets(1, 4, 1, 4);

  public final static Dimension SEPARATOR_SIZE = new Dimension(8, 8);

  /**
   * These are not final because they are assigned in the static block below, which runs after the
   * constants declared above it.
   */
  public static Font SMALL_FONT;
  public static FontUIResource SMALL_FONT_UI;

  public static Font BOLD_FONT;
  public static FontUIResource BOLD_FONT_UI;

  public static Font LARGE_FONT;
  public static FontUIResource LARGE_FONT_UI;

  public static Font ITALIC_FONT;
  public static FontUIResource ITALIC_FONT_UI;

  static {
    Map<TextAttribute, Object> attributes = new HashMap<>();
    attributes.put(TextAttribute.FAMILY, "SansSerif");
    // TextAttribute.SIZE takes a Number, so the boxed Integer 11 gives an 11-point font.
    attributes.put(TextAttribute.SIZE, 11);
    attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
    SMALL_FONT = new Font(attributes);
    SMALL_FONT_UI = new FontUIResource(SMALL_FONT);

    Map<TextAttribute, Object> largeAttributes = new HashMap<>();
    largeAttributes.put(TextAttribute.FAMILY, "SansSerif");
    largeAttributes.put(TextAttribute.SIZE, 12);
    largeAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
    LARGE_FONT = new Font(largeAttributes);
    LARGE_FONT_UI = new FontUIResource(LARGE_FONT);

    Map<TextAttribute, Object> italicAttributes = new HashMap<>();
    italicAttributes.put(TextAttribute.FAMILY, "SansSerif");
    italicAttributes.put(TextAttribute.SIZE, 11);
    // Italic here combines extra-light weight with oblique posture rather than naming a separate
    // italic family.
    italicAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_EXTRA_LIGHT);
    italicAttributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
    ITALIC_FONT = new Font(italicAttributes);
    ITALIC_FONT_UI = new FontUIResource(ITALIC_FONT);

    Map<TextAttribute, Object> boldAttributes = new HashMap<>();
    boldAttributes.put(TextAttribute.FAMILY, "SansSerif");
    boldAttributes.put(TextAttribute.SIZE, 11);
    boldAttributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    BOLD_FONT = new Font(boldAttributes);
    BOLD_FONT_UI = new FontUIResource(BOLD_FONT);
  }

  public static final int CORNER_RADIUS = 5;
  public static final int BORDER_WIDTH = 1;

  /**
   * An ordered list of background levels; from index 2 on, the entries get darker toward index 4.
   * Entry 1 is read from DarkLookAndFeel, so building this array first initializes that class.
   */
  public static Color[] LEVEL_COLORS =
  {
    new Color(0x4a, 0x4a, 0x4a),
    DarkLookAndFeel.baseAwtColor,
    new Color(0x28, 0x28, 0x28),
    new Color(0x20, 0x20, 0x20),
    new Color(0x19, 0x19, 0x19),
  };

  /**
   * Returns the neighbor of a level color: up moves toward index 0 and down moves toward the last
   * index. Example: 0x282828 sits at index 2, so down gives 0x202020 and up gives entry 1.
   */
  public static Color shiftLevelColor(Color color, boolean up) {
    for (int i = 0; i < LEVEL_COLORS.length; i++) {
      // Color.equals compares the full RGB value including alpha, so a color with the same RGB but
      // a different alpha is not found.
      if (LEVEL_COLORS[i].equals(color)){
        if (up) {
          if (i > 0)
            return LEVEL_COLORS[i - 1];
          else
            throw new IllegalArgumentException("Can't go up from " + color.toString());
        }
        else {
          if (i < LEVEL_COLORS.length - 1)
            return LEVEL_COLORS[i + 1];
          else
            throw new IllegalArgumentException("Can't go down from " + color.toString());
        }
      }
    }
    // Reached when no entry matches; a null color ends in a NullPointerException from toString
    // instead.
    throw new IllegalArgumentException("Not a validlevel color " + color.toString());
  }

}
