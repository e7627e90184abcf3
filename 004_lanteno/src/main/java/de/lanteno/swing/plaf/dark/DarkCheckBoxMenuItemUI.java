/*
 * Synth check-box menu item delegate that left-aligns the item and, on each StyleApplier update,
 * stores margin overrides built by DarkMenuItemUI.buildOverrides under the "CheckBoxMenuItem"
 * prefix.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.LabelStyle;
import de.lanteno.swing.StyleApplier;

import java.awt.Dimension;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.synth.SynthCheckBoxMenuItemUI;

public class DarkCheckBoxMenuItemUI extends SynthCheckBoxMenuItemUI {
  
  public static ComponentUI createUI(final JComponent c) {
    return new DarkCheckBoxMenuItemUI();
  }
  
  @Override
  public void installUI(final JComponent c) {
    super.installUI(c);
    c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    StyleApplier.install(c, this::applyOverrides);
  }
  
  @Override
  public void uninstallUI(final JComponent c) {
    super.uninstallUI(c);
    c.putClientProperty("Nimbus.Overrides", null);
  }

  protected void applyOverrides(final Set<LabelStyle> states) {
    menuItem.putClientProperty("Nimbus.Overrides", DarkMenuItemUI.buildOverrides(menuItem, "CheckBoxMenuItem", states));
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
