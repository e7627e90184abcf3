/*
 * Renders combo items as a label, both in the popup list and in the combo's closed display; a
 * negative index marks the closed display. Each getListCellRendererComponent call records inList,
 * selected and editable, and getInsets and paintComponent then read them to choose padding and to
 * draw a check mark beside the selected row. Text comes first from the indexed text function, then
 * the plain text function, then toString. Empty text becomes emptyText for a null value in the
 * closed, non-editable display, and a single space otherwise. List rows that pass altRendererTest
 * are returned wrapped in a RendererWrapper instead of the label itself.
 */
package de.lanteno.swing.plaf.dark;

import com.google.common.base.Strings;

import de.lanteno.swing.Placement;
import de.lanteno.swing.RendererWrapper;
import de.lanteno.swing.scale.ScaleUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import sun.swing.SwingUtilities2;

public class DarkComboBoxRenderer extends JLabel implements ListCellRenderer {
	/**
	 * Equals the unscaled left inset that getInsets gives checkable list rows.
	 */
	public static final int checkWidth = 23;
	private final JComboBox comboBox;
	private final boolean checkable;
	/**
	 * State from the latest getListCellRendererComponent call; the label is reused, so painting
	 * and insets follow the most recent cell.
	 */
	private boolean selected;
	private boolean inList;
	private boolean editable;
	private boolean showCheck = true;
	private Function<Object, String> textFunction;
	private BiFunction<Object, Integer, String> indexedTextFunction;
	private BiPredicate<Object, Integer> altRendererTest;
	private final RendererWrapper altRenderer;
	private String emptyText;
	/**
	 * Holds the text before empty-text substitution, so it may be null or empty.
	 */
	private String lastText;

	public DarkComboBoxRenderer(final JComboBox comboBox, final boolean checkable) {
		this.comboBox = comboBox;
		this.checkable = checkable;
		emptyText = null;
		altRenderer = new RendererWrapper();
	}

	public void setTextFunction(final Function<Object, String> textFunction) {
		this.textFunction = textFunction;
	}

	public void setIndexedTextFunction(BiFunction<Object, Integer, String> indexedTextFunction) {
		this.indexedTextFunction = indexedTextFunction;
	}

	public void setAltRendererTest(final BiPredicate<Object, Integer> altRendererTest) {
		this.altRendererTest = altRendererTest;
	}

	public void setEmptyText(final String emptyText) {
		this.emptyText = emptyText;
	}

	public String getEmptyText() {
		return emptyText;
	}

	@Override
	public Dimension getPreferredSize() {
		final String text = getText();
		Dimension dim;
		// Empty text is measured as a single space so empty rows keep one line's height; the empty
		// text is restored afterwards.
		if ((text == null) || "".equals(text)) {
			setText(" ");
			dim = super.getPreferredSize();
			setText("");
		} else {
			dim = super.getPreferredSize();
		}
		return dim;
	}

	@Override
	@SuppressWarnings("unused")
	protected void paintBorder(final Graphics g) {
		// Don't paint any border.
	}

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, int index, final boolean isSelected, @SuppressWarnings("unused") final boolean cellHasFocus) {
		inList = index >= 0;

		if (index < 0) {
			// For the closed display, the combo's selected index is used instead.
			index = comboBox.getSelectedIndex();
		}

		if (index >= 0) {
			final Object itemAt = comboBox.getItemAt(index);
			// Uses equals, so every item equal to the selected item is marked, duplicates
			// included; the closed display is never marked.
			selected = inList && (itemAt != null) && itemAt.equals(comboBox.getSelectedItem());
		} else {
			selected = false;
		}

		editable = comboBox.isEditable();

		// Selection colors
		if (isSelected) {
			setBackground(list.getSelectionBackground());
			setForeground(list.getSelectionForeground());
		} else {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}

		setFont(list.getFont());

		if (value instanceof Icon) {
			setIcon((Icon)value);
			setText("");
		} else {
			setIcon(null);
			String stringValue;
			if (indexedTextFunction != null) {
				// The indexed function gets -1 for the closed display.
				stringValue = indexedTextFunction.apply(value, inList ? index : -1);
			} else if (textFunction != null) {
				stringValue = textFunction.apply(value);
			} else {
				stringValue = value == null ? "" : value.toString();
			}
			lastText = stringValue;
			if (stringValue == null || stringValue.length() == 0) {
				// Example: a closed, non-editable combo with a null selection shows emptyText; an
				// empty list row shows a space.
				if (value == null && !inList && !editable && !Strings.isNullOrEmpty(emptyText)) {
					stringValue = emptyText;
				} else {
					stringValue = " ";
				}
			}

			setText(stringValue);
		}

		// The alternate renderer applies to list rows only, never to the closed display.
		if (inList && altRendererTest != null) {
			if (altRendererTest.test(value, index)) {
				altRenderer.wrap(this, Placement.BEFORE);
				return altRenderer;
			}
		}
		return this;
	}

	String getLastText() {
		return lastText;
	}

	@Override
	public Insets getInsets(Insets insets) {
		if (insets == null) {
			insets = new Insets(0, 0, 0, 0);
		}
		if (inList) {
			insets.top = ScaleUtils.scale(3);
			insets.bottom = ScaleUtils.scale(3);
			// The wider left inset for checkable rows leaves room for the check mark drawn in
			// paintComponent.
			insets.left = ScaleUtils.scale(editable ? 4 : checkable ? 23 : 14);
			insets.right = ScaleUtils.scale(4);
		} else {
			insets.top = DarkLabelUI.DEFAULT_INSETS.top;
			insets.bottom = DarkLabelUI.DEFAULT_INSETS.bottom;
			insets.left = DarkLabelUI.DEFAULT_INSETS.left;
			insets.right = DarkLabelUI.DEFAULT_INSETS.right;
		}
		return insets;
	}

	public void setShowCheck(final boolean showCheck) {
		this.showCheck = showCheck;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		if (inList) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
			// The check mark appears only on the selected row of a non-editable, checkable combo
			// while showCheck is on.
			if (selected && !editable && showCheck && checkable) {
				final int h = getHeight();
				g.setColor(getForeground());
				// paint a check mark in front of the selected item
				SwingUtilities2.drawString(comboBox, g, "\u2713", ScaleUtils.scale(8), h - ScaleUtils.scale(6));
			}
		}
		// The background is filled first so the label's text is painted over it.
		super.paintComponent(g);
	}
}
