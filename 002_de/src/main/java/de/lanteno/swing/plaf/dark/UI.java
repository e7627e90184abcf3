/*
 * Static helpers for building labels, MigLayout constraints and native file dialogs, and for
 * repacking the window that holds a component. Most methods assert they run on the event dispatch
 * thread.
 */
package de.lanteno.swing.plaf.dark;

import de.lanteno.swing.SwingHelper;
import de.lanteno.swing.StyleClass;
import de.lanteno.swing.StyleClasses;
import de.lanteno.swing.EdtChecks;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

public class UI {
    /**
     * Kept as a string because MigLayout gap values are unit strings.
     */
    public static final String gapSize = "15";

    public static JLabel setHtmlText(final JLabel label, final String text) {
        // Wrapping the text in html tags makes the JLabel render it as HTML, so markup inside the
        // text is interpreted.
        label.setText("<html>" + text + "</html>");
        return label;
    }

    public static String withColon(String label) {
        return label + ":";
    }

    public static JLabel createHeaderLabel(String name) {
        final JLabel label = new JLabel(name);
        StyleClasses.addStyleClasses(label, StyleClass.LABEL, StyleClass.MENU_HEADER);
		return label;
	}

    public static JLabel createFormLabel(String name) {
        EdtChecks.assertEdt();
        final JLabel label = new JLabel(withColon(name));
        label.setForeground(Colors.labelForeground);
        return label;
    }

    public static JComponent createWrappedLabel(String text) {
        EdtChecks.assertEdt();
        // Builds a label through SwingHelper with font size argument 1.
        return SwingHelper.withFontSize(new JLabel(text), 1);
    }

    public static CC labelConstraints() {
        EdtChecks.assertEdt();
        return new CC().alignX("right").gapRight("5");
    }

    public static CC rightAlignedConstraints() {
        EdtChecks.assertEdt();
        return new CC().alignX("right");
    }

    public static CC rightAlignedWrapConstraints() {
        EdtChecks.assertEdt();
        return new CC().alignX("right").gapTop(gapSize).gapBottom("5").wrap();
    }

	/**
	 * FileDialog needs a Frame or Dialog owner; a component inside neither, e.g. one not yet added
	 * to a window, throws.
	 */
	public static FileDialog createFileDialog(Component parentComponent) {
		Window parent = SwingUtilities.getWindowAncestor(parentComponent);
		if (parent instanceof Frame) {
			return new FileDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			return new FileDialog((Dialog) parent);
		} else {
			throw new IllegalArgumentException("No parent frame or dialog found for component");
		}
	}

    public static void chooseDirectory(FileDialog fileDialog) {
		EdtChecks.assertEdt();

        fileDialog.setMode(FileDialog.LOAD);

        try {
            // The macOS dialog picks directories while this property is true; the finally block
            // resets it even when showing fails.
            System.setProperty("apple.awt.fileDialogForDirectories", Boolean.TRUE.toString());
            fileDialog.setVisible(true);
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", Boolean.FALSE.toString());
        }
	}

	/**
	 * Does nothing for components outside a window or in a window that is not displayable.
	 */
	public static void packWindow(Component comp) {
		Window window = SwingUtilities.getWindowAncestor(comp);
		if (window != null && window.isDisplayable()) {
			window.pack();
		}
	}

}
