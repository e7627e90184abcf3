/*
 * Stand-in for com.bric.plaf.AquaSpinningProgressBarUI, a library no package registry serves.
 * The same turning ring of spokes as BasicSpinningProgressBarUI.
 */
package com.bric.plaf;

public class AquaSpinningProgressBarUI extends BasicSpinningProgressBarUI {
}
