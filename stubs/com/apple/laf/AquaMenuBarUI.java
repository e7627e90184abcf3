/*
 * Stand-in for com.apple.laf.AquaMenuBarUI, the macOS JDK's menu bar delegate (it puts the menu
 * bar into the screen's menu bar, which only macOS has). Here it paints the menu bar in the window
 * like the basic delegate.
 */
package com.apple.laf;

import javax.swing.plaf.basic.BasicMenuBarUI;

public class AquaMenuBarUI extends BasicMenuBarUI {
}
