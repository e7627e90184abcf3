/*
 * Synth label delegate that, each time the observed style classes change, rebuilds the label's
 * "Nimbus.Overrides" table for foreground, content margins and font, and removes the table on an
 * empty set or on uninstall.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.ThemeConstants;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Insets;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.synth.SynthLabelUI;

/**
 * Label UI that expresses StyleClass entries through Nimbus per-component overrides.
 */
public class DarkLabelUI extends SynthLabelUI {
  
  /**
   * Scaled once for the display; contentMargins copies the same values as a UIResource for the
   * override table.
   */
  public static final Insets INSETS = DpiScaler.scaleInsets(0, 2, 0, 2);
  public static final InsetsUIResource contentMargins = new InsetsUIResource(INSETS.top, INSETS.left, INSETS.bottom, INSETS.right);
  private static final Insets menuHeaderMargins  = DpiScaler.scaleInsetsResource(3, 12, 3, 13);

  private JLabel label;
  
  public static ComponentUI createUI(final JComponent c) {
    return new DarkLabelUI();
  }
  
  @Override
  public void installUI(final JComponent c) {
    super.installUI(c);
    label = (JLabel)c;
    
    StyleClasses.observeStyleClasses(c, this::applyStates);
  }
  
  @Override
  public void uninstallUI(final JComponent c) {
    super.uninstallUI(c);
    label.putClientProperty("Nimbus.Overrides", null);
  }
  
  /**
   * Precedence: MENU_HEADER overrides the LABEL foreground and LABEL_NO_INSETS overrides any
   * margins. Example: {LABEL, MENU_HEADER, LABEL_NO_INSETS} gives mid gray, zero insets and the
   * small bold font.
   */
  protected void applyStates(final Set<StyleClass> states) {
    // An empty set removes the whole table, including keys set elsewhere, and only when one is
    // present.
    if(states.isEmpty()) {
      if(label.getClientProperty("Nimbus.Overrides") != null)
        label.putClientProperty("Nimbus.Overrides", null);
      return;
    }
    
    // An existing table is copied into a new one, so keys set elsewhere survive, only the three
    // label keys are rewritten, and storing the new table fires a property change.
    UIDefaults existing = (UIDefaults) label.getClientProperty("Nimbus.Overrides");
    UIDefaults overrides = new UIDefaults(5, 0.75f);
    
    if (existing != null) {
      overrides.putAll(existing);
    }
    
    if(states.contains(StyleClass.LABEL)) {
      overrides.put("Label.textForeground", ThemeConstants.MID_GRAY_UI);
    } else {
      overrides.put("Label.textForeground", ThemeConstants.LIGHT_GRAY_UI);
    }
    
    if(states.contains(StyleClass.MENU_HEADER)) {
      overrides.put("Label.textForeground", ThemeConstants.MID_GRAY_UI);
      overrides.put("Label.contentMargins", menuHeaderMargins);
      overrides.put("Label.font", ThemeConstants.FONT_BOLD_SMALL_UI);
    }
    else {
      overrides.put("Label.contentMargins", contentMargins);
      overrides.put("Label.font", ThemeConstants.FONT_REGULAR_UI);
    }
    
    if(states.contains(StyleClass.LABEL_NO_INSETS)) {
      overrides.put("Label.contentMargins", ThemeConstants.ZERO_INSETS_UI);
    } 
    
    label.putClientProperty("Nimbus.Overrides", overrides);
  }
  
  
}
