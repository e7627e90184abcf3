/*
 * Renders a column header as a check box over the look and feel's header background, and toggles
 * it on a single click in that column. The object is both header renderer and mouse listener on
 * the table header: rendering records the view column, mousePressed arms a flag, and mouseClicked
 * calls doClick, which notifies the action listener, only when the click hits that column.
 */
package de.lanteno.swing.renderer;

import de.lanteno.swing.async.DpiScaler;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.Painter;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Check box shown in a table header; a single click on its column header toggles it.
 */
public class HeaderCheckBoxRenderer extends JCheckBox implements MouseListener, TableCellRenderer {

    protected int column;
    protected boolean pressed = false;

    public HeaderCheckBoxRenderer(JTable table, ActionListener al) {

        addActionListener(al);
        JTableHeader header = table.getTableHeader();
        // Without a header no listener is added, so clicks never toggle the box.
        if (header != null) {
            header.addMouseListener(this);
        }
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorderPainted(true);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(0, 0, DpiScaler.scale(2), DpiScaler.scale(2)));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        setColumn(column);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The header background is painted first, one pixel wider than the component, so the
        // non-opaque check box draws on top.
        Painter<JComponent> painter = (Painter<JComponent>) UIManager.get("TableHeader:\"TableHeader.renderer\"[Enabled].backgroundPainter");
        painter.paint((Graphics2D)g, this, getWidth()+1, getHeight());

        super.paintComponent(g);
    }

    protected void setColumn(int column) {
        this   .column = column;
    }

    protected void handleHeaderClick(MouseEvent e) {
        // A click counts only after a press on the header, and the flag is cleared on each handled
        // click.
        if (pressed) {
            pressed = false;
            JTableHeader header = (JTableHeader) (e.getSource());
            JTable tableView = header.getTable();
            TableColumnModel columnModel = tableView.getColumnModel();
            // Example: a click in the third visible column gives viewColumn 2, which toggles only
            // if this renderer last rendered view column 2; x past the last column gives -1, and
            // the model conversion keeps -1.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = tableView.convertColumnIndexToModel(viewColumn);

            if(viewColumn == this.column && e.getClickCount() == 1 && column != -1) {
                doClick();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        handleHeaderClick(e);
        ((JTableHeader) e.getSource()).repaint();
    }

    @Override public void mousePressed(MouseEvent e) { pressed = true; }
    @Override public void mouseReleased(MouseEvent e) {}
    @Override public void mouseEntered(MouseEvent e) {}
    @Override public void mouseExited(MouseEvent e) {}
}
