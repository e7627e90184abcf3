package de.lanteno.swing;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 * A {@link ActionMenu} represents a derivative of {@link JMenu} that cooperates
 * with {@link ActionMenuItem}s and therefore can be necessary use of
 * {@link javax.swing.Action}s.
 * <p>
 * The texts of {@link ActionMenu}s can be used dynamically from
 * {@link javax.swing.Action}s.
 */
public class ActionMenu
    extends JMenu
{

    public ActionMenu() {
    }

    public ActionMenu(final String text) {
        super(text);
    }

    public ActionMenu(final Action action) {
        super(action);
    }

    public ActionMenu(final String text, final boolean tearOff) {
        super(text, tearOff);
    }

    @Override
    protected JMenuItem createActionComponent(final Action action) {
        // JMenu calls this when an Action is added. The returned item gets its property change
        // listener from this menu. The text sits on the trailing side of the icon, vertically
        // centered.
        JMenuItem mi = new MenuActionItem(this, action);

        mi.setHorizontalTextPosition(SwingConstants.TRAILING);
        mi.setVerticalTextPosition(SwingConstants.CENTER);

        return mi;
    }


    @Override
    protected PropertyChangeListener createActionChangeListener(final JMenuItem item) {
        return super.createActionChangeListener(item);
    }
}
