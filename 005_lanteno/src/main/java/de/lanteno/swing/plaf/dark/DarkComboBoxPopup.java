/*
 * Builds, sizes and places the dark-theme combo box popup. show() gets its location from
 * computeVisibleBounds. That method measures up to getMaximumRowCount rows with the list's own
 * renderer, pins the scroller to the size that computePopupBounds returns, and copies the combo's
 * selection into the list. computePopupBounds finds the screen under the combo through
 * findScreenBounds and widens the popup to at least the combo's content width. A scrolling popup
 * is then placed below the combo, or above it when it would run past the screen bottom; otherwise
 * computeAlignedBounds lays the popup over the combo so the selected row sits on the combo's text.
 * contentMargins, read in configurePopup, feeds both width and offset arithmetic.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.process.Platform;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClassUtils;
import de.lanteno.swing.Theme;
import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboPopup;

import org.jdesktop.swingx.JXList;

import sun.swing.DefaultLookup;

public class DarkComboBoxPopup extends BasicComboPopup {
	/**
	 * When true, adds 23 pixels to the minimum width in computePopupBounds, and
	 * computeAlignedBounds shifts the popup left by the scaled 23.
	 */
	private final boolean widenForIcon;
	private Insets contentMargins;
	/**
	 * 1 on macOS and 0 elsewhere; added to popup y positions.
	 */
	public static final int borderAdjust = Platform.isMac() ? 1 : 0;

	public DarkComboBoxPopup(final JComboBox<Object> comboBox, final boolean widenForIcon) {
		super(comboBox);
		this.widenForIcon = widenForIcon;
	}

	@Override
	protected void configurePopup() {
		super.configurePopup();
		// Read once here and reused by every later bounds computation.
		contentMargins = DefaultLookup.getInsets(this, this.getUI(), "PopupMenu.contentMargins");
		setBorderPainted(false);
		setBorder(null);
	}

	/**
	 * Computes the preferred size of the first {@code maxRows} rows of the list.
	 */
	protected Dimension computeListSize(final int maxRows) {
		// Capped at the model size, so an empty model measures 0x0. Example: rows 20, 20 and 22
		// high and 50, 80 and 60 wide give a size 80 wide and 62 high.
		final int cellCount = Math.min(maxRows, comboBox.getModel().getSize());
		final Dimension d = new Dimension();
		final ListCellRenderer renderer = list.getCellRenderer();
		for (int i = 0; i < cellCount; i++) {
			final Object value = list.getModel().getElementAt(i);
			// Each row is rendered unselected and unfocused, so the measured size does not depend
			// on the current selection.
			final Component c = renderer.getListCellRendererComponent(list, value, i, false, false);

			final Dimension pr = c.getPreferredSize();
			d.height += pr.height;
			d.width = Math.max(pr.width, d.width);
		}

		return d;
	}

	protected boolean isScrollable() {
		// Example: 12 items with a maximum row count of 8 scroll; 8 items do not.
		return comboBox.getItemCount() > comboBox.getMaximumRowCount();
	}

	protected boolean shouldScroll() {
		// Editable or pop-down combos also get the scrolling layout, even when every item fits;
		// only the rest go through computeAlignedBounds.
		return isScrollable() || DarkComboBoxUI.isEditableOrPopDown(comboBox);
	}

	/**
	 * Show the popup
	 */
	@Override
	public void show() {
		setBackground(comboBox.getBackground());
		setForeground(comboBox.getForeground());
		// Captured before the will-become-visible event, because listeners of that event may
		// change the model.
		final int origItemCount = comboBox.getItemCount();
		final Rectangle bounds = computeVisibleBounds();
		// A null result skips both the event and the popup.
		if (bounds != null) {
			comboBox.firePopupMenuWillBecomeVisible();
			show(comboBox, bounds.x, bounds.y);
			final int newItemCount = comboBox.getItemCount();
			// Listeners emptied the model, so the popup is closed again at once.
			if (newItemCount == 0) {
				hide();
			} else {
				// The item count changed, so the bounds are measured again. They are relative to
				// the combo and are turned into screen coordinates for setLocation.
				if (origItemCount != newItemCount) {
					final Rectangle b2 = computeVisibleBounds();
					list.setSize(b2.width, b2.height);
					pack();
					final Point p = comboBox.getLocationOnScreen();
					setLocation(p.x + b2.x, p.y + b2.y);
				}
				list.requestFocusInWindow();
			}
		}
	}

	/**
	 * List that strips the meta modifier from mouse events.
	 */
	@Override
	protected JList<Object> createList() {
		return new JXList(comboBox.getModel()) {
			@Override
			public void processMouseEvent(MouseEvent e) {
				if (e.isMetaDown()) {
					// The meta bit is known to be set here, so the XOR clears it; the event is
					// rebuilt with NOBUTTON, so the list never sees the modifier.
					e = new MouseEvent((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx() ^ InputEvent.META_DOWN_MASK, e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), MouseEvent.NOBUTTON);
				}
				super.processMouseEvent(e);
			}
		};
	}

	/**
	 * Determines the preferred location and size of popup.
	 * 
	 * @return a rectangle representing the size and location of the popup.
	 */
	protected Rectangle computeVisibleBounds() {
		final Dimension listSize = computeListSize(comboBox.getMaximumRowCount());
		// The popup origin starts at the combo's bottom edge, in combo coordinates.
		final Rectangle popBounds = computePopupBounds(0, comboBox.getBounds().height, listSize.width, listSize.height);
		if (popBounds == null) {
			return null;
		}
		final Dimension scrollerSize = popBounds.getSize();

		// Setting the maximum, preferred and minimum sizes to the same value makes the layout use
		// exactly the computed size.
		scroller.setMaximumSize(scrollerSize);
		scroller.setPreferredSize(scrollerSize);
		scroller.setMinimumSize(scrollerSize);
		list.invalidate();

		final int selectedIndex = comboBox.getSelectedIndex();
		// With no selection, the list selection is cleared; otherwise the list follows the combo's
		// selected index, and that row is scrolled into view.
		if (selectedIndex == -1) {
			list.clearSelection();
		} else {
			list.setSelectedIndex(selectedIndex);
		}
		list.ensureIndexIsVisible(list.getSelectedIndex());
		return popBounds;
	}

	/**
	 * Returns the bounds of the screen to place against, or null when none is found. With one
	 * screen, null means the combo lies wholly off that screen. With several screens, the first
	 * configuration containing location wins, then the first one intersecting a combo-sized
	 * rectangle at location.
	 */
	Rectangle findScreenBounds(final Point location) {
		Rectangle result = null;
		// ask the OS for a list of screens
		final GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

		// getBounds returns a new Rectangle, so the setLocation call below does not move the
		// combo.
		Rectangle compBounds = comboBox.getBounds();
		if (screens.length == 1) {
			// for a single screen OS shortcut to default screen
			final Dimension screenBounds = Toolkit.getDefaultToolkit().getScreenSize();
			// Example: a combo 100 wide at x = -150 gives -50 < 0, so the result is null.
			if (((location.x + compBounds.width) < 0) || ((location.y + compBounds.height) < 0) || location.x > screenBounds.width || location.y > screenBounds.height) {
				result = null;
			} else {
				result = new Rectangle(0, 0, screenBounds.width, screenBounds.height);
			}
		} else {
			// for each screen
			for (final GraphicsDevice screen : screens) {
				final GraphicsConfiguration[] configurations = screen.getConfigurations();
				// for each screen configuration
				for (final GraphicsConfiguration configuration : configurations) {
					// get the bounds of the screen
					final Rectangle screenBounds = configuration.getBounds();
					if (screenBounds.contains(location)) {
						// a screen containing the location
						return screenBounds;
					}
				}
			}

			// The second pass catches a combo whose corner is off every screen but whose body
			// overlaps one.
			compBounds.setLocation(location);

			// for each screen
			for (final GraphicsDevice screen : screens) {
				// for each screen configuration
				final GraphicsConfiguration[] configurations = screen.getConfigurations();
				for (final GraphicsConfiguration configuration : configurations) {
					// get the bounds of the screen
					final Rectangle screenBounds = configuration.getBounds();
					if (screenBounds.intersects(compBounds)) {
						// a screen intersecting the component
						return screenBounds;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Determines the preferred location and size of popup.
	 * 
	 * @return a rectangle representing the size and location of the popup.
	 */
	@Override
	protected Rectangle computePopupBounds(int px, final int py, final int pw, final int ph) {
		final int items = comboBox.getModel().getSize();
		final boolean scroll = shouldScroll();
		final boolean isTableCellEditor = DarkComboBoxUI.isTableCellEditor((JComponent)comboBox);
		final boolean isInButtonBar = StyleClassUtils.getStyleClasses(comboBox).contains(StyleClass.BUTTON_BAR);
		int py0 = py;

		if (scroll && !isTableCellEditor) {
			// Example at scale 1: py 30 gives min(15 + 13, 30) = 28, so the popup starts 2 pixels
			// up. It never moves below py.
			py0 = Math.min((py0 / 2) + DpiScaler.scale(13), py0);
		}
		final Point inScreenPoint = new Point(0, 0);
		SwingUtilities.convertPointToScreen(inScreenPoint, comboBox);
		final Rectangle screenBounds = findScreenBounds(inScreenPoint);

		if (screenBounds == null) {
			// Without a screen, the base class places the popup.
			return super.computePopupBounds(px, py0, pw, ph);
		}

		final Insets insets = comboBox.getInsets();
		final Rectangle compBounds = comboBox.getBounds();

		if (!isTableCellEditor && scroll) {
			if (isInButtonBar) {
				py0 += borderAdjust;
			} else {
				// Outside a button bar, a scrolling popup is nudged right and down by one theme
				// unit.
				px += Theme.UNIT_SIZE.width;
				py0 += borderAdjust + Theme.UNIT_SIZE.height;
			}
		}

		final int lrContentMargins = contentMargins.left + contentMargins.right;
		// Example: combo 200 wide, insets 4 and 4, margins 1 and 1 give 190; with widenForIcon the
		// minimum is 213.
		final int minWidth = compBounds.width - insets.left - insets.right - lrContentMargins + (widenForIcon ? 23 : 0);
		final int width = Math.max(minWidth, pw);
		final int height = ph;
		int x = px + insets.left;
		int y = py0 - insets.bottom;
		// inScreenPoint now holds the popup origin in screen coordinates, which is used to test
		// the screen's left and top edges.
		inScreenPoint.x += x;
		inScreenPoint.y += y;

		if (inScreenPoint.x < screenBounds.x) {
			x -= inScreenPoint.x + screenBounds.x;
		}
		if (inScreenPoint.y < screenBounds.y) {
			y -= inScreenPoint.y + screenBounds.y;
		}

		final Point compXY = new Point(0, 0);
		SwingUtilities.convertPointFromScreen(compXY, comboBox);
		// The width is capped at the screen width minus 2 and at the space to the screen's right
		// edge as seen from the combo.
		int popupWidth = Math.min(Math.min(screenBounds.width, compXY.x + screenBounds.x + screenBounds.width) - 2, width);
		// If that cap fell below the minimum, the popup keeps the minimum width and shifts left by
		// the shortfall instead.
		if (popupWidth < minWidth) {
			x -= minWidth - popupWidth;
			popupWidth = minWidth;
		}
		if (!scroll) {
			return computeAlignedBounds(x, y, popupWidth, height, items, screenBounds, isInButtonBar);
		}
		final Rectangle popupBounds = new Rectangle(x, y, popupWidth, height);
		// The popup stays below when its bottom plus the vertical margins ends above the screen
		// bottom.
		if (((popupBounds.y + popupBounds.height + contentMargins.top + contentMargins.bottom) < (compXY.y + screenBounds.y + screenBounds.height))) {
			return popupBounds;
		}
		// Otherwise it flips above the combo: its bottom, plus the margins, ends at insets.top.
		return new Rectangle(x, -popupBounds.height - contentMargins.top - contentMargins.bottom + insets.top, popupBounds.width, popupBounds.height);
	}

	/**
	 * Overlays the popup on the combo so the selected row, or row 0 when nothing is selected,
	 * lines up with the combo's displayed text, within the screen's top and bottom. As a side
	 * effect, it also selects that row in the list.
	 */
	protected Rectangle computeAlignedBounds(final int px, final int py, final int pw, final int ph, final int items, final Rectangle screenBounds, final boolean isInButtonBar) {
		int listHeight = 0;
		final int selectedIndex = comboBox.getSelectedIndex();
		int ytop = 0;
		int i = 0;
		if (selectedIndex < 0) {
			i = 0;
		} else {
			i = selectedIndex;
		}
		if ((list != null) && (items > 0)) {
			final Rectangle bounds = list.getCellBounds(i, i);
			if (bounds != null) {
				listHeight = bounds.height;
				// ytop is the distance from the popup top to the chosen row, including the top
				// margin.
				ytop = bounds.y + contentMargins.top + borderAdjust;
			}
			list.setSelectedIndex(i);
		}

		final Point compXY1 = new Point(0, screenBounds.y);
		// The screen top and the screen bottom less a scaled 20 are converted into combo
		// coordinates; compXY1.y is negative when the screen top lies above the combo.
		final Point compXY2 = new Point(0, screenBounds.y + screenBounds.height - DpiScaler.scale(20));
		SwingUtilities.convertPointFromScreen(compXY1, comboBox);
		SwingUtilities.convertPointFromScreen(compXY2, comboBox);
		final Rectangle popupBounds = new Rectangle(px, py, pw, ph);
		final int yspace = ph - ytop;
		// True when the rows above the chosen one need more room than lies between the screen top
		// and the combo. The popup is then pinned near the screen top, and integer division snaps
		// it toward zero to a row multiple. Example: -95 with 20-pixel rows gives -80.
		final boolean spaceAbove = ytop > -compXY1.y;
		// yspace covers the chosen row down to the list bottom. When it exceeds the room below the
		// combo, the popup bottom is set at the lowered screen limit.
		final boolean spaceBelow = yspace > compXY2.y;
		if (spaceAbove) {
			popupBounds.y = compXY1.y + 1;
			popupBounds.y = (popupBounds.y / listHeight) * listHeight;
		} else if (spaceBelow) {
			popupBounds.y = compXY2.y - popupBounds.height;
		} else {
			// When neither limit applies, the chosen row sits at the combo's top edge.
			popupBounds.y = -ytop;
		}

		final int h2 = comboBox.getHeight();
		final Insets insets = comboBox.getInsets();
		final int pad = h2 - (insets.top + insets.bottom);
		// Centres the row in the combo's content height. Example: height 30 with insets 3 and 3
		// gives pad 24; a 20-pixel row gives offset 2 + 3 = 5.
		final int offset = ((pad - listHeight) / 2) + insets.top;
		// One-pixel adjustments for odd sizes: up on Windows outside button bars, down on macOS.
		final int fixEvenWindows = Platform.isWindows() && !isInButtonBar && (pad % 2) == 1 ? -1 : 0;
		final int fixOddMacs = Platform.isMac() && ((pad - listHeight) % 2) == 1 ? 1 : 0;
		popupBounds.y += offset + fixEvenWindows + fixOddMacs;

		final int leftMargin = DpiScaler.scale(isInButtonBar ? Theme.EMPTY_MARGIN.left + Theme.INSETS_2_14.left : Theme.INSETS_2.left + Theme.INSETS_2_12.left);
		// Shifts the popup so the list text starts where the combo's own text does, less the popup
		// margin and the icon width.
		final int moveXToMatchText = leftMargin - contentMargins.left - (widenForIcon ? DpiScaler.scale(23) : 0);
		popupBounds.x += moveXToMatchText;

		return popupBounds;
	}
}
