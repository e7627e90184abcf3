/*
 * Synth menu item delegate that left-aligns the item and, on each StyleApplier update, stores
 * content-margin overrides. The static buildOverrides is also used by DarkCheckBoxMenuItemUI under
 * its own key prefix.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.LabelStyle;
import de.lanteno.swing.StyleApplier;
import de.lanteno.swing.util.ScaleHelper;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthMenuItemUI;

public class DarkMenuItemUI extends SynthMenuItemUI {
  
  /**
   * The three margins differ only in their left inset, 12, 20 and 28 before scaling, giving two
   * indentation steps of 8.
   */
  public static final Insets regularMargins        = ScaleHelper.insetsResource(1, 12, 2, 13);
  public static final Insets indent1Margins        = ScaleHelper.insetsResource(1, 20, 2, 13);
  public static final Insets indent2Margins        = ScaleHelper.insetsResource(1, 28, 2, 13);
  
  /**
   * Copies the component's existing table into a new one and sets only uiName + ".contentMargins".
   * INDENT_1 wins over INDENT_2, and the caller must store the returned table back as a client
   * property; being a new table, storing it fires a property change.
   */
  public static UIDefaults buildOverrides(JComponent component, String uiName, final Set<LabelStyle> states) {
    UIDefaults existing = (UIDefaults) component.getClientProperty("Nimbus.Overrides");
    UIDefaults overrides = new UIDefaults(5, 0.75f);
    
    if (existing != null) {
      overrides.putAll(existing);
    }

    if(states.contains(LabelStyle.INDENT_1)) {
      overrides.put(uiName + ".contentMargins", indent1Margins);
    }
    else if(states.contains(LabelStyle.INDENT_2)) {
      overrides.put(uiName + ".contentMargins", indent2Margins);
    }
    else {
      overrides.put(uiName + ".contentMargins", regularMargins);
    }
    return overrides;
  }
  
  public static ComponentUI createUI(final JComponent c) {
    return new DarkMenuItemUI();
  }
  
  @Override
  public void installUI(final JComponent c) {
    super.installUI(c);
    c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    StyleApplier.install(c, this::applyStates);
  }
  
  @Override
  public void uninstallUI(final JComponent c) {
    super.uninstallUI(c);
    c.putClientProperty("Nimbus.Overrides", null);
  }

  /**
   * Writing a new table through putClientProperty is what makes Synth pick up the new margins.
   */
  protected void applyStates(final Set<LabelStyle> states) {
    menuItem.putClientProperty("Nimbus.Overrides", buildOverrides(menuItem, "MenuItem", states));
  }
  
  /**
   * A null minimum falls back to the preferred size, and a null maximum becomes unbounded in both
   * directions.
   */
  @Override
  public Dimension getMinimumSize(final JComponent c) {
    final Dimension prefDim = super.getMinimumSize(c);
    if(prefDim == null) return getPreferredSize(c);
    return prefDim;
  }
  
  @Override
  public Dimension getMaximumSize(final JComponent c) {
    final Dimension prefDim = super.getMaximumSize(c);
    if(prefDim == null) return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    return prefDim;
  }
}
