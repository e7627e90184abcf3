/*
 * A popup menu that, before showing, selects the list item, table row or tree path under the click
 * in its bound component, then lets a callback adapt the menu to that point.
 */
package de.lanteno.swing;

import java.awt.Component;
import java.awt.Point;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;

public class ContextPopupMenu extends JPopupMenu {

    private final BiConsumer<JPopupMenu, Point> onShow;
    /**
     * The component whose selection is moved and which gets marked; it can differ from the invoker
     * passed to show, which only positions the popup.
     */
    private final JComponent invoker;

    public ContextPopupMenu(
            JComponent invoker,
            BiConsumer<JPopupMenu, Point> onShow) {
        super();
        this.invoker = invoker;
        this.onShow = onShow;
    }

    @Override
    public void show(Component invoker, int x, int y) {

        Point p = new Point(x, y);
        if (this.invoker instanceof JList) {
            ListSelections.selectItemAt((JList<?>) this.invoker, p);
        } else if (this.invoker instanceof JTable) {
            TableRowSelector.selectRowAt((JTable) this.invoker, p);
        } else if (this.invoker instanceof JTree) {
            TreePathSelector.selectPathAt((JTree) this.invoker, p);
        }

        // Runs after the selection change, so the callback sees the clicked item as already
        // selected.
        onShow.accept(this, p);

        super.show(invoker, x, y);
    }

    @Override
    public void setVisible(boolean visible) {

        // Marks the component on each real show or hide, but not on repeated calls with an
        // unchanged state.
        if (visible != isVisible()) {
            ComponentUtils.markContextMenuInteraction(invoker);
        }

        super.setVisible(visible);
    }
}
