/*
 * A label-like component that leaves its painting to a SelectableLabelUI delegate, looked up under
 * the "SelectableLabelUI" class ID. It stores text and two alignments. Each setter fires a
 * property change, and the setters relayout or repaint so the delegate picks up new values. The
 * alignment setters check values against SwingConstants and reject any others.
 */
package de.lanteno.swing;

import de.lanteno.swing.plaf.dark.SelectableLabelUI;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class SelectableLabel extends JComponent implements SwingConstants {
    private static final String UI_CLASS_ID = "SelectableLabelUI";

    private String text = "";
    private int verticalAlignment = CENTER;
    private int horizontalAlignment = LEADING;


    /**
     * setHorizontalAlignment(LEADING) returns early because the field already holds LEADING.
     * updateUI runs after the fields are set, and an alignmentX of 0 left-aligns the label in
     * BoxLayout.
     */
    public SelectableLabel(String text, int horizontalAlignment) {
        setText(text);
        setHorizontalAlignment(horizontalAlignment);
        updateUI();
        setAlignmentX(0.0F);
    }

    public SelectableLabel(String text) {
        this(text, LEADING);
    }

    public SelectableLabel() {
        this("", LEADING);
    }

    public SelectableLabelUI getLabelUI() {
        return (SelectableLabelUI) ui;
    }

    public void setLabelUI(SelectableLabelUI ui) {
        super.setUI(ui);
    }

    /**
     * Throws ClassCastException if the UIManager maps the class ID to another delegate type.
     */
    @Override
    public void updateUI() {
        setLabelUI((SelectableLabelUI) UIManager.getUI(this));
    }

    public String getUIClassID() {
        return UI_CLASS_ID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        String oldValue = this.text;
        this.text = text;
        // firePropertyChange stays silent when the old and new values are equal and non-null.
        firePropertyChange("text", oldValue, text);

        // Null on either side counts as a change. The component relayouts because its preferred
        // size may differ.
        if (text == null || oldValue == null || !text.equals(oldValue)) {
            revalidate();
            repaint();
        }
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int valignment) {
        // The old value stays until validation passes, so an invalid value throws and leaves the
        // field unchanged.
        if (valignment == verticalAlignment) return;
        int oldValue = verticalAlignment;
        verticalAlignment = validateVerticalAlignment(valignment, "verticalAlignment");
        firePropertyChange("verticalAlignment", oldValue, verticalAlignment);
        repaint();
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int alignment) {
        if (alignment == horizontalAlignment) return;
        int oldValue = horizontalAlignment;
        horizontalAlignment = validateHorizontalAlignment(alignment, "horizontalAlignment");
        firePropertyChange("horizontalAlignment", oldValue, horizontalAlignment);
        repaint();
    }

    /**
     * The caller's message, here the property name, becomes the exception message.
     */
    protected int validateHorizontalAlignment(int alignment, String exceptionMessage) {
        if ((alignment != LEFT) &&
                (alignment != CENTER) &&
                (alignment != RIGHT) &&
                (alignment != LEADING) &&
                (alignment != TRAILING)) {
            throw new IllegalArgumentException(exceptionMessage);
        }
        return alignment;
    }

    protected int validateVerticalAlignment(int alignment, String exceptionMessage) {
        if ((alignment != TOP) &&
                (alignment != CENTER) &&
                (alignment != BOTTOM)) {
            throw new IllegalArgumentException(exceptionMessage);
        }
        return alignment;
    }

    /**
     * Maps each alignment constant to its name; any other value gives an empty string, and null
     * text prints as empty.
     */
    protected String paramString() {
        String txt = (text != null) ? text : "";
        String verticalAlignmentString;
        if (verticalAlignment == TOP) {
            verticalAlignmentString = "TOP";
        } else if (verticalAlignment == CENTER) {
            verticalAlignmentString = "CENTER";
        } else if (verticalAlignment == BOTTOM) {
            verticalAlignmentString = "BOTTOM";
        } else {
            verticalAlignmentString = "";
        }
        String horizontalAlignmentString;
        if (horizontalAlignment == LEFT) {
            horizontalAlignmentString = "LEFT";
        } else if (horizontalAlignment == CENTER) {
            horizontalAlignmentString = "CENTER";
        } else if (horizontalAlignment == RIGHT) {
            horizontalAlignmentString = "RIGHT";
        } else if (horizontalAlignment == LEADING) {
            horizontalAlignmentString = "LEADING";
        } else if (horizontalAlignment == TRAILING) {
            horizontalAlignmentString = "TRAILING";
        } else {
            horizontalAlignmentString = "";
        }

        return super.paramString() +
                ",horizontalAlignment=" + horizontalAlignmentString +
                ",text=" + txt +
                ",verticalAlignment=" + verticalAlignmentString;
    }

    @Override
    public ComponentUI getUI() {
        return getLabelUI();
    }

}
