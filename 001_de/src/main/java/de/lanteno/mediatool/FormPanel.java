/*
 * An abstract base for dense form panels on an 11-column MigLayout. The density fixes how many
 * columns a label cell spans: 3 for REGULAR, 5 for WIDE. createCC builds label cells of that
 * width, the SpanSize overloads build field cells, and addSectionHeader adds a full-row label
 * followed by a separator.
 */
package de.lanteno.mediatool;

import de.lanteno.swing.LayoutConstants;
import de.lanteno.swing.plaf.dark.UI;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Panel that serves as a base for all panels that use form-like dense layouts.
 */
public abstract class FormPanel extends JPanel {
	/**
	 * Label span; createFlexFullCC also skips this many columns so full-row fields line up with
	 * the fields of labeled rows.
	 */
	private final int columnCount;

	protected FormPanel() {
	    this(LayoutDensity.REGULAR);
    }

    protected FormPanel(@Nonnull LayoutDensity density) {
        switch (density) {
            case WIDE:
                columnCount = 5;
                break;
            case REGULAR:
            // Any density other than WIDE gets three columns.
            default:
                columnCount = 3;
        }

        setLayout(new MigLayout(LayoutConstants.createPaddedLayout(), LayoutConstants.createRowsSpec(11)));
    }

    protected void addSectionHeader(String label) {
        // The label wraps with a gap of GAP_Y + 1; the separator then grows across the row with a
        // PANEL_GAP bottom gap.
        add(new JLabel(label),       new CC().wrap(String.valueOf(LayoutConstants.GAP_Y + 1)).span());
        add(new JSeparator(), new CC().span().growX().gapBottom(String.valueOf(LayoutConstants.PANEL_GAP)));
    }

    protected CC createCC() {
        return createCC(false);
    }

    /**
     * True keeps the label on the current row; false starts a new row first.
     */
    protected CC createCC(boolean continueRow) {
    	if (continueRow) {
    		return UI.rightAlignConstraints().span(columnCount);
    	} else {
    		return UI.rightAlignConstraints().span(columnCount).newline();
    	}
    }

    protected CC createFlexCC() {
        return createCC(SpanSize.FLEX);
    }

    protected CC createFlexFullCC() {
        return createCC(SpanSize.FLEX, true);
    }

    /**
     * Creates cell constraints spanning the given size.
     */
    protected CC createCC(SpanSize flexWidth) {
        return createCC(flexWidth, false);
    }

    /**
     * Creates cell constraints spanning the given size, optionally skipping the columns and starting a new line.
     */
    private CC createCC(SpanSize flexWidth, boolean newline) {
        // Every field cell is at least icon-size tall. S, M and L span 2, 4 and 6 columns and
        // grow; FULL spans the rest of the row and grows; FLEX spans the rest without growing.
        CC cc = new CC().minHeight(LayoutConstants.ICON_SIZE_STRING);
        switch(flexWidth) {
            case S:
                cc.span(2).growX();
                break;
            case M:
                cc.span(4).growX();
                break;
            case L:
                cc.span(6).growX();
                break;
            case FULL:
                // page span
                cc.span().growX();
                break;
            case FLEX:
                cc.span();
        }

        if (newline) {
			// Example: at REGULAR density, createFlexFullCC puts the field on a new row after
			// skipping 3 columns.
			cc.skip(columnCount).newline();
		}
		
        return cc;
    }

    protected CC createTallCC() {
        // "250!" fixes the height at exactly 250.
        return new CC().span().height("250!").growX();
    }
}
